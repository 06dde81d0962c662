/*
 * Tests the data-fix actions that run after a batch fails. failedBatch switches the seeded
 * relation R2 to a remote-service handling whose service is unregistered, so the contract task
 * fails. The tests then exercise retry, rollback, ignore-exception, the task views and stopping
 * the job. fixContracts takes the remote contract app's place once it is registered: it writes new
 * values on invoke and old values on rollback. Retry, rollback and ignore start a job, so the
 * tests call awaitJob before reading batch or task status.
 */
package kd.hdtc.hrbm.business.domain.datafix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.domain.datafix.bo.DataFixSingleRootTaskBo;
import kd.hdtc.hrbm.business.domain.datafix.bo.DataFixTaskBatchBo;
import kd.hdtc.hrbm.business.domain.datafix.entity.IDFTaskEntityService;
import kd.hdtc.hrbm.business.domain.datafix.job.DataFixBosJobHandler;
import kd.hdtc.hrdbs.business.servicehelper.MSServiceHelper;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.relfix.DataDetailResult;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.relfix.DataFixRelationResult;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.relfix.DataResult;

/**
 * Batch actions after a failed run: retry, ignore the exception, job status and stop, the task
 * views, with the contract fixed and reverted through a remote service.
 */
public class DataFixActionTest {

    /**
     * Resolved from the service factory for each test instance; the action service starts jobs and
     * the domain service reads tasks and status.
     */
    private final IDataFixActionDomainService actionService = ServiceFactory.getService(IDataFixActionDomainService.class);
    private final IDataFixDomainService domainService = ServiceFactory.getService(IDataFixDomainService.class);

    /** Seeds the scene with the contract relation handled by a remote service, submits and runs it unregistered. */
    private DataFixTestData failedBatch(String batchNumber) throws InterruptedException {
        // Unregistering before seeding makes sure a handler left by another test cannot let the
        // contract task succeed.
        MSServiceHelper.unregister("hr", "hlcm", "ContractFixService", "invoke");
        DataFixTestData data = DataFixTestData.seed();
        DynamicObject relation = BusinessDataServiceHelper.loadSingle("hrbm_dfbloodrelation", "number,handleway,micserviceconfig",
                new QFilter("number", "=", "R2").toArray());
        // Points relation R2 at the contract nickname field. The cloud, app and service in the
        // config match the names the tests register handlers under.
        relation.set("number", "test_dfcontract.nickname");
        relation.set("handleway", "MS");
        relation.set("micserviceconfig", "{\"cloudId\":\"hr\",\"appId\":\"hlcm\",\"service\":\"ContractFixService\"}");
        BusinessDataServiceHelper.save(relation);
        data.submit(batchNumber);
        DataFixTestData.executeAll(batchNumber);
        return data;
    }

    /** Plays the contract app: writes the new values (or the old ones) and reports each change. */
    private static Object fixContracts(Object[] args, String valueKey) {
        // args[0] is a JSON string with entityNumber, field and rows carrying id, oldValue and
        // newValue; valueKey picks which of the two is written.
        JSONObject param = JSON.parseObject((String) args[0]);
        DataResult dataResult = new DataResult();
        dataResult.setEntityNumber(param.getString("entityNumber"));
        dataResult.setField(param.getString("field"));
        for (Object row : param.getJSONArray("dataFixDataParamList")) {
            JSONObject data = (JSONObject) row;
            DynamicObject contract = BusinessDataServiceHelper.loadSingle(data.getLong("id"), "test_dfcontract");
            contract.set("nickname", data.getString(valueKey));
            BusinessDataServiceHelper.save(contract);
            DataDetailResult detail = new DataDetailResult();
            // Each detail reports both old and new values whichever direction is run.
            detail.setId(data.get("id"));
            detail.setOldValue(data.get("oldValue"));
            detail.setNewValue(data.get("newValue"));
            dataResult.getDataDetailResultList().add(detail);
        }
        DataFixRelationResult result = new DataFixRelationResult();
        result.getDataResultList().add(dataResult);
        return result;
    }

    @Test
    public void retryRunsTheFailedTaskOnceItsServiceAnswers() throws Exception {
        DataFixTestData data = failedBatch("B4");
        assertEquals("E", DataFixTestData.batch("B4").getString("taskstatus"));
        // Only the contract task is expected to fail, and its nickname still holds the seeded
        // "old0".
        DynamicObject[] failed = domainService.getFailTaskArrByBatchNumber("B4");
        assertEquals(1, failed.length);
        assertEquals("old0", DataFixTestData.nickname("test_dfcontract", data.contractIds[0]));

        // Both invoke and rollback are registered before the retry so the later rollback can reach
        // the service too.
        MSServiceHelper.register("hr", "hlcm", "ContractFixService", "invoke", args -> fixContracts(args, "newValue"));
        MSServiceHelper.register("hr", "hlcm", "ContractFixService", "rollback", args -> fixContracts(args, "oldValue"));
        actionService.retryByBatchNumber("B4");
        DataFixTestData.awaitJob("B4");

        assertEquals("C", DataFixTestData.batch("B4").getString("taskstatus"));
        assertEquals("new0", DataFixTestData.nickname("test_dfcontract", data.contractIds[0]));
        // Two log details are expected for the contract entity after the retry; after the rollback
        // the count is four, so rollback adds details rather than replacing them.
        assertEquals(2, BusinessDataServiceHelper.count("hrbm_dflogdetail",
                new QFilter[] {new QFilter("batchnumber", "=", "B4"), new QFilter("entity.number", "=", "test_dfcontract")}));

        actionService.rollBackByBatchNumber("B4");
        DataFixTestData.awaitJob("B4");
        assertEquals("RC", DataFixTestData.batch("B4").getString("taskstatus"));
        assertEquals("old0", DataFixTestData.nickname("test_dfcontract", data.contractIds[0]));
        assertEquals(4, BusinessDataServiceHelper.count("hrbm_dflogdetail",
                new QFilter[] {new QFilter("batchnumber", "=", "B4"), new QFilter("entity.number", "=", "test_dfcontract")}));
    }

    @Test
    public void ignoreExceptionMarksFailedTasksNotToRun() throws Exception {
        failedBatch("B5");
        actionService.ignoreExceptionByBatchNumber("B5");
        DataFixTestData.awaitJob("B5");

        assertEquals("N", DataFixTestData.batch("B5").getString("taskstatus"));
        // tasks("B5")[1] is the contract task, and after ignoring it no failed task is left.
        assertEquals("N", DataFixTestData.tasks("B5")[1].getString("taskstatus"));
        assertEquals(0, domainService.getFailTaskArrByBatchNumber("B5").length);
    }

    @Test
    public void taskViewsGroupByRootAndRollUpStatus() throws Exception {
        failedBatch("B6");
        DataFixTaskBatchBo batchBo = domainService.getAllTaskInfoByRBatchNumber("B6");
        assertEquals(1, batchBo.getTaskList().size());
        DataFixSingleRootTaskBo group = batchBo.getTaskList().get(0);
        assertEquals(2, group.getAllTaskList().size());
        // The second task in the root's group is the contract task, named "Test contract".
        assertEquals("Test contract", group.getAllTaskList().get(1).getDataFixParam().getEntityName().getLocaleValue());

        DynamicObject[] tasks = DataFixTestData.tasks("B6");
        // The root's own status is expected to roll up its child's failure as "E".
        Map<Long, String> status = domainService.calculateTaskStatus(Collections.singletonList(tasks[0]));
        assertEquals("E", status.get((Long) tasks[0].getPkValue()));
        DynamicObject child = domainService.queryDfTaskById((Long) tasks[1].getPkValue());
        assertEquals(tasks[0].getPkValue(), child.getDynamicObject("parent").getPkValue());
        // The error message of the failed child is expected to name the remote service.
        assertTrue(child.getString("errormsg_tag").contains("ContractFixService"));
    }

    @Test
    public void childMetBeforeItsRootStaysInTheGroup() {
        DataFixTestData.seed().submit("B7");
        DynamicObject[] tasks = ServiceFactory.getService(IDFTaskEntityService.class)
                .queryContainEntryDataByQFilter(new QFilter("batchnumber", "=", "B7").toArray());
        // Tasks are handed over child first, yet the group is expected to list the root first and
        // report it as the root task.
        DataFixTaskBatchBo batchBo = new DataFixTaskBatchBo("B7", new DynamicObject[] {tasks[1], tasks[0]});
        List<Object> ids = batchBo.getTaskList().get(0).getAllTaskList().stream()
                .map(task -> task.getTaskDynamicObject().getPkValue()).collect(Collectors.toList());
        assertEquals(Arrays.asList(tasks[0].getPkValue(), tasks[1].getPkValue()), ids);
        assertEquals(tasks[0].getPkValue(), batchBo.getTaskList().get(0).getRootTask().getTaskDynamicObject().getPkValue());
    }

    @Test
    public void stoppedJobReportsAbortedAndLeavesTasksUnrun() throws Exception {
        DataFixTestData data = DataFixTestData.seed();
        data.submit("B8");
        // Rolling back a batch that never ran is expected to leave its status at "I".
        actionService.rollBackByBatchNumber("B8");
        assertEquals("I", DataFixTestData.batch("B8").getString("taskstatus"));
        actionService.retryByBatchNumber("B8");
        DynamicObject batch = DataFixTestData.batch("B8");
        // Stops the job that the retry started, using the job id stored on the batch.
        DataFixBosJobHandler.stopJob(batch.getString("bostaskid"));

        Map<Long, TaskInfo> jobs = actionService.dealBosJobTaskStatus(Collections.singletonList((Long) batch.getPkValue()));
        assertEquals(TaskInfo.ABORTED, jobs.get((Long) batch.getPkValue()).getStatus());
        // Waits a little after the stop, then expects the status still at "I", meaning no task
        // ran.
        Thread.sleep(400);
        assertEquals("I", DataFixTestData.batch("B8").getString("taskstatus"));
    }
}
