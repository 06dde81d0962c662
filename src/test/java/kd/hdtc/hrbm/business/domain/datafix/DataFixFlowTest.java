package kd.hdtc.hrbm.business.domain.datafix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrbm.business.common.ServiceFactory;

/**
 * The data-fix jobs from their entry points: submit (DF1), execute through the scheduler (DF2),
 * roll back (DF3).
 */
public class DataFixFlowTest {

    private final IDataFixActionDomainService actionService = ServiceFactory.getService(IDataFixActionDomainService.class);

    @Test
    public void submitBuildsBatchAndCascadingTaskTree() {
        DataFixTestData data = DataFixTestData.seed();
        OperationResult result = data.submit("B1");

        assertEquals(Arrays.asList(data.personIds[0], data.personIds[1]), result.getSuccessPkIds());
        assertEquals(1, result.getAllErrorInfo().size());
        assertEquals(data.personIds[2], result.getAllErrorInfo().get(0).getPkValue());
        assertEquals("I", DataFixTestData.batch("B1").getString("taskstatus"));
        DynamicObject[] tasks = DataFixTestData.tasks("B1");
        assertEquals(2, tasks.length);
        DynamicObject root = tasks[0];
        DynamicObject child = tasks[1];
        assertEquals(null, root.get("root"));
        assertEquals(root.getPkValue(), child.getDynamicObject("parent").getPkValue());
        assertEquals(2, root.getDynamicObjectCollection("entryentity").size());
        // each contract takes the new value of its own person
        for (DynamicObject row : child.getDynamicObjectCollection("entryentity")) {
            int index = row.getLong("bizid") == data.contractIds[0] ? 0 : 1;
            assertEquals("new" + index, row.getString("newvalue_tag"));
            assertEquals("old" + index, row.getString("oldvalue_tag"));
        }
    }

    @Test
    public void executeThroughSchedulerThenRollBack() throws Exception {
        DataFixTestData data = DataFixTestData.seed();
        data.submit("B2");
        List<Long> taskIds = Arrays.stream(DataFixTestData.tasks("B2")).map(t -> (Long) t.getPkValue()).collect(Collectors.toList());

        actionService.executeByTaskIdList("B2", taskIds);
        DataFixTestData.awaitJob("B2");

        assertEquals("C", DataFixTestData.batch("B2").getString("taskstatus"));
        assertEquals("new0", DataFixTestData.nickname("test_dfperson", data.personIds[0]));
        assertEquals("new1", DataFixTestData.nickname("test_dfcontract", data.contractIds[1]));
        assertEquals(4, BusinessDataServiceHelper.count("hrbm_dflogdetail", new QFilter("batchnumber", "=", "B2").toArray()));
        for (DynamicObject task : DataFixTestData.tasks("B2")) {
            assertEquals("C", task.getString("taskstatus"));
        }

        actionService.rollBackByBatchNumber("B2");
        DataFixTestData.awaitJob("B2");

        assertEquals("RC", DataFixTestData.batch("B2").getString("taskstatus"));
        assertEquals("old0", DataFixTestData.nickname("test_dfperson", data.personIds[0]));
        assertEquals("old1", DataFixTestData.nickname("test_dfcontract", data.contractIds[1]));
        assertFalse(Arrays.stream(DataFixTestData.tasks("B2")).anyMatch(t -> !"RC".equals(t.getString("taskstatus"))));
        assertTrue(BusinessDataServiceHelper.count("hrbm_dftask_bhlog", null) >= 3);
    }
}
