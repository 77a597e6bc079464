package com.cyvalix.agent.protocolutils.bacnet;

import com.cyvalix.agent.CyvalixAgent;
import com.cyvalix.agent.command.CommandUtil;
import com.cyvalix.agent.fw.cb.controller.AddControllers;
import com.cyvalix.agent.fw.cb.controller.*;
import com.cyvalix.agent.fw.cb.controller.DiscoverControllers;
import com.cyvalix.agent.fw.cb.controller.DiscoverPoints;
import com.cyvalix.agent.fw.cb.controller.PostCallable;
import com.cyvalix.agent.fw.mqtt.CyvalixCommandCallback;
import com.cyvalix.agent.fw.mqtt.CyvalixSubscriptionHandler;
import com.cyvalix.agent.sqllite.SQLiteUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BacnetJobsTest {
    private static final String DEVICES = "{'devices':[{'instance':1001,'address':'127.0.0.1:47808','objectName':'AHU-1',"
            + "'vendorName':'Sim','modelName':'S1','systemStatus':'operational','vendorIdentifier':7,'maxApduLengthAccepted':1476,"
            + "'segmentationSupported':3,'protocolServicesSupported':[12,14,15],'objects':["
            + "{'type':0,'instance':1,'objectName':'Zone Temp','description':'Zone temperature','units':'degreesCelsius','presentValue':21.5,"
            + "'highLimit':30,'notificationClass':1,'priority':100},"
            + "{'type':2,'instance':1,'objectName':'Setpoint','presentValue':22,'priorityArray':[]},"
            + "{'type':3,'instance':1,'objectName':'Filter','presentValue':false},"
            + "{'type':5,'instance':1,'objectName':'Fan','presentValue':false,'priorityArray':[]},"
            + "{'type':19,'instance':1,'objectName':'Mode','stateText':['Off','Heat','Cool'],'presentValue':1,'priorityArray':[]}]},"
            + "{'instance':2002,'address':'127.0.0.1','networkNumber':5,'router':'127.0.0.1:47809','objectName':'VAV-2',"
            + "'vendorName':'Sim','modelName':'S2','systemStatus':'operational','vendorIdentifier':7,'maxApduLengthAccepted':480,"
            + "'segmentationSupported':3,'protocolServicesSupported':[12],'objects':[]}]}";

    @BeforeAll
    static void start(@TempDir Path home) throws Exception {
        System.setProperty("cyvalix.home", home.toString());
        Files.writeString(home.resolve("cyvalix.properties"), "clientId=test\ntopic=t\nendpoint=ssl://127.0.0.1:1\n");
        // The agent's MQTT client needs a certificate at start; with no broker it keeps what it publishes offline.
        new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-subj", "/CN=test", "-keyout",
                home.resolve("cyvalix-private.key").toString(), "-out", home.resolve("cyvalix.crt").toString()).start().waitFor();
        Files.copy(home.resolve("cyvalix.crt"), home.resolve("root.crt"));
        Files.writeString(home.resolve("devices.json"), DEVICES.replace('\'', '"'));
        System.setProperty("bacnet.sim.file", home.resolve("devices.json").toString());
        SQLiteUtil.onStart();
        CyvalixAgent.getPropertyTable().onStart();
        CyvalixAgent.getPropertyTable().set("setWaitTime", "0");
        CyvalixSubscriptionHandler.setCyvalixCallbackUtility(new CommandUtil());
    }

    private static JSONObject json(String text) throws Exception {
        return (JSONObject) new JSONParser().parse(text.replace('\'', '"'));
    }

    private static JSONObject call(CyvalixCommandCallback callback, String payload) throws Exception {
        callback.setData(json(payload));
        var response = callback.call();
        if (callback instanceof PostCallable) {
            response = ((PostCallable) callback).postCall(response);
        }
        return response.toJSON();
    }

    static String C = "'controller':{'ipAddress':'127.0.0.1:47808','instanceNumber':1001,'networkNumber':0}";
    @Test
    @Order(1)
    void discover() throws Exception {
        long t = System.currentTimeMillis();
        System.out.println("DISCOVER " + call(new DiscoverControllers(), "{'controllerType':1,'timeout.sec':0}"));
        System.out.println("T " + (System.currentTimeMillis() - t));
        System.out.println("POINTS " + call(new DiscoverPoints(), "{'controllerType':1," + C + "}"));
        System.out.println("T " + (System.currentTimeMillis() - t));
        System.out.println("STATUS " + call(new ControllerStatus(), "{'controllerType':1," + C + "}"));
        System.out.println("ADD " + call(new AddControllers(), "{'controllerType':1,'controllers':[{'ipAddress':'127.0.0.1','instanceNumber':2002,'networkNumber':5,'masterIpAddress':'127.0.0.1:47809'},{'ipAddress':'127.0.0.1:47811','instanceNumber':3003,'networkNumber':0}]}"));
        System.out.println("T " + (System.currentTimeMillis() - t));
        String pts = "'points':[{'instanceNumber':1,'instanceType':0},{'instanceNumber':1,'instanceType':2},{'instanceNumber':1,'instanceType':3},{'instanceNumber':1,'instanceType':5},{'instanceNumber':1,'instanceType':19}]";
        System.out.println("CONF " + call(new Configure(), "{'controllerType':1,'interval':1," + C + "," + pts + "}"));
        System.out.println("GET " + call(new Get(), "{'controllerType':1," + C + "}"));
        System.out.println("SET " + call(new Set(), "{'controllerType':1,'isV3':true," + C + ",'points':[{'name':'Setpoint','instanceNumber':1,'instanceType':2,'value':25.5,'priority':8,'controlId':1},{'name':'Fan','instanceNumber':1,'instanceType':5,'value':true,'controlId':2},{'name':'Mode','instanceNumber':1,'instanceType':19,'value':3,'controlId':3},{'name':'Filter','instanceNumber':1,'instanceType':3,'value':true,'controlId':4}]}"));
        System.out.println("T " + (System.currentTimeMillis() - t));
        System.out.println("SUB " + call(new Subscribe(), "{'controllerType':1,'msgid':5," + C + ",'points':[{'instanceNumber':1,'instanceType':2},{'instanceNumber':1,'instanceType':0}]}"));
        System.out.println("SET " + call(new Set(), "{'controllerType':1,'isV3':true," + C + ",'points':[{'name':'Setpoint','instanceNumber':1,'instanceType':2,'value':null,'priority':8,'controlId':1}]}"));
        System.out.println("UNSUB " + call(new Unsubscribe(), "{'controllerType':1,'msgid':6," + C + ",'points':[{'instanceNumber':1,'instanceType':2}]}"));
        System.out.println("UNCONF " + call(new UnConfigure(), "{'controllerType':1,'msgid':7," + C + ",'points':[{'instanceNumber':1,'instanceType':3}]}"));
        System.out.println("CONFALL " + call(new ConfigureAllPoints(), "{'controllerType':1,'msgid':8,'interval':5,'controllers':[],'filterInstanceTypes':[19]}"));
        System.out.println("CONFALL " + call(new ConfigureAllPoints(), "{'controllerType':1,'msgid':9,'interval':5,'controllers':[],'filterInstanceTypes':[]}"));
        System.out.println("GET " + call(new Get(), "{'controllerType':1," + C + "}"));
        for (var d : com.cyvalix.agent.sql.DbUtil.getOfflineData()) System.out.println("OFFLINE " + d.getData());
        System.out.println("T " + (System.currentTimeMillis() - t));
    }
}
