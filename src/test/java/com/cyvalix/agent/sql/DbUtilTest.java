/*
 * Checks DbUtil and the SQLite query builders against a database in a temporary agent home. A
 * Modbus TCP controller and its points are stored, read back, configured through the controller
 * and point filters, and deleted. Offline rows are selected with an offset and with a range, and a
 * failed bulk insert must not keep other threads from the database. All tests share the one
 * database set up in start, with no order fixed between them.
 */
package com.cyvalix.agent.sql;

import com.cyvalix.agent.AgentHome;
import com.cyvalix.agent.contexts.modbus.ModbusPoint;
import com.cyvalix.agent.contexts.modbus.ip.ModbusTcpController;
import com.cyvalix.agent.contexts.opc.ua.OpcUaPoint;
import com.cyvalix.agent.controller.CyvalixControllerType;
import com.cyvalix.agent.controller.CyvalixPoint;
import com.cyvalix.agent.protocolutils.modbus.ModbusUtil;
import com.cyvalix.agent.sqllite.DeleteQueryBuilder;
import com.cyvalix.agent.sqllite.Operator;
import com.cyvalix.agent.sqllite.SQLiteUtil;
import com.cyvalix.agent.sqllite.SelectQueryBuilder;
import com.cyvalix.agent.tables.ControllerTable;
import com.cyvalix.agent.tables.OfflineDataTable;
import com.cyvalix.agent.utilities.CyvalixJavaPoint;

import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DbUtilTest {

    @BeforeAll
    static void start(@TempDir Path home) throws Exception {
        // The temporary home gets empty settings text.
        AgentHome.home(home, "");
        // The schema runs at every start; foreign keys are switched on only after every table
        // was created, which the cascade at the end of the test needs.
        SQLiteUtil.onStart();
        // The second start runs the schema over the tables the first one created and must not
        // fail.
        SQLiteUtil.onStart();
    }

    @Test
    void controllerWithPointsIsStoredReadConfiguredAndDeleted() throws Exception {
        ModbusTcpController controller = new ModbusTcpController(1502, "127.0.0.1");
        controller.setName("plc");
        // Flips from true to false once addController has stored the controller and returned its
        // id.
        assertTrue(DbUtil.isControllerMissing(controller));
        long id = DbUtil.addController(controller);
        assertFalse(DbUtil.isControllerMissing(controller));

        List<CyvalixJavaPoint> points = new ArrayList<>();
        // Two points with registers 1 and 2, both with register type 3 and data type 5, named
        // register1 and register2 so they can be found below.
        for (long register = 1; register <= 2; register++) {
            ModbusPoint point = new ModbusPoint(id);
            point.setName("register" + register);
            point.setRegisterNumber(register);
            point.setRegisterType(3);
            point.setModbusDataType(5L);
            points.add(point);
        }
        // An empty string is the success result of addPoints.
        assertEquals("", DbUtil.addPoints(points));

        List<?> controllers = DbUtil.getControllers(CyvalixControllerType.MODBUS_IP);
        assertEquals(1, controllers.size());
        ModbusTcpController stored = (ModbusTcpController) controllers.get(0);
        // Id, name, address and port survive the round trip, and the id equals the one
        // addController returned.
        assertEquals(List.of(id, "plc", "127.0.0.1", 1502),
                List.of(stored.getId(), stored.getName(), stored.getIpAddress(), stored.getPort()));
        List<? extends CyvalixPoint> read = DbUtil.getPoints(stored);
        assertEquals(2, read.size());
        ModbusPoint first = (ModbusPoint) read.stream().filter(p -> p.getName().equals("register1")).findFirst().orElseThrow();
        // A point that was just added reads back as not in use, with its register fields as set.
        assertEquals(List.of(1L, 3L, 5L, false), List.of(first.getRegisterNumber(), first.getRegisterType(), first.getModbusDataType(), first.isInUse()));

        // The point ids narrow the controllers' points, they do not replace the controller filter.
        DbUtil.configureAllPoints(List.of(id + 1), 5, List.of(first.getId()));
        // id + 1 names no stored controller, so nothing is configured even though the point id
        // exists.
        assertTrue(stored.getConfiguredPoints().isEmpty());
        DbUtil.configureAllPoints(List.of(id), 5, List.of(first.getId()));
        List<CyvalixPoint> configured = new ArrayList<>(stored.getConfiguredPoints());
        assertEquals(1, configured.size());
        // The one point comes back with interval 5 and marked as in use.
        assertEquals(List.of(first.getId(), 5, true),
                List.of(configured.get(0).getId(), configured.get(0).getInterval(), configured.get(0).isInUse()));

        assertEquals(1, ModbusUtil.deleteModbusPoints(Map.of(first.getId(), "register1"), stored));
        assertEquals(1, DbUtil.getPoints(stored).size());
        // The controller row is deleted directly; the remaining point is then removed only by the
        // foreign key cascade, which the last assertion checks.
        assertEquals(1, new DeleteQueryBuilder().table(ControllerTable.getTable())
                .andWhere(ControllerTable.ID, Operator.EQUALS, String.valueOf(id)).delete());
        assertTrue(DbUtil.getControllers(CyvalixControllerType.MODBUS_IP).isEmpty());
        assertTrue(DbUtil.getPoints(stored).isEmpty());
    }

    @Test
    void offsetWithoutLimitAndRangeWithConditions() throws Exception {
        // Three rows with timestamps 1, 2 and 3.
        for (long time = 1; time <= 3; time++) {
            DbUtil.addOfflineData(AgentHome.json("{'timestamp':" + time + "}"));
        }
        // OFFSET 1 with no limit skips the first of the three rows and leaves 2. SQLite accepts
        // OFFSET only after a LIMIT, so this case needs covering.
        assertEquals(2, SQLiteUtil.executeSelect(new SelectQueryBuilder().table(OfflineDataTable.getTable())
                .fields(Set.of(OfflineDataTable.TIMESTAMP)).offset(1)).size());
        // Of timestamps 1, 2 and 3, with every id above 0, only 2 is returned, so inBetweenOf
        // excludes both bounds, unlike SQL BETWEEN. The row map is keyed by the upper-case column
        // name.
        assertEquals(List.of(Map.of("TIMESTAMP", 2)), SQLiteUtil.executeSelect(new SelectQueryBuilder().table(OfflineDataTable.getTable())
                .fields(Set.of(OfflineDataTable.TIMESTAMP)).andWhere(OfflineDataTable.ID, Operator.GREATER_THAN, 0)
                .inBetweenOf(OfflineDataTable.TIMESTAMP, 1, 3)));
    }

    @Test
    void failedBulkInsertLeavesTheDatabaseToOtherThreads() throws Exception {
        // A point without a name breaks the Point table's NOT NULL.
        assertThrows(SQLException.class, () -> DbUtil.bulkAddPoint(List.of(new OpcUaPoint()), CyvalixControllerType.OPC_UA));
        // getOfflineData must finish on another thread within 5 seconds; if the failed insert kept
        // hold of the database, get would time out and the test would fail.
        CompletableFuture.runAsync(DbUtil::getOfflineData).get(5, TimeUnit.SECONDS);
    }
}
