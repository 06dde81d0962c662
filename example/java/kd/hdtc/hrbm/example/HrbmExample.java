/*
 * Runs a data fix and an extension case against records seeded from a JSON resource on the class
 * path, and prints each stage. main fixes the order: seed runs before any record is loaded, and
 * the fix is submitted before its task and batch rows are looked up by DEMO_BATCH_1. Execute and
 * roll back are each followed by awaitJob before the state is printed. tasks and batch query again
 * by that batch number on every call, so each print shows what the services have saved at that
 * moment.
 */
package kd.hdtc.hrbm.example;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrbm.business.application.service.datafix.IDataFixApplicationService;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.domain.datafix.IDataFixActionDomainService;
import kd.hdtc.hrbm.business.domain.task.ExtCaseTaskRunner;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.DataFixMServiceBo;

/**
 * Does the host's part and starts the app: seeds the stand-in from example-seed.json, then runs a
 * data fix end to end (submit, execute through the scheduler, roll back) and an extension case
 * through the task runner, and prints what came back.
 */
public class HrbmExample {

    /**
     * Batch number given to the submit call and used as the filter by tasks, batch and the
     * log-detail count, so all of them read the same batch.
     */
    private static final String BATCH = "DEMO_BATCH_1";

    public static void main(String[] args) throws Exception {
        seed();
        IDataFixActionDomainService actions = ServiceFactory.getService(IDataFixActionDomainService.class);

        DynamicObject[] employees = Arrays.asList(300L, 301L).stream()
                .map(id -> BusinessDataServiceHelper.loadSingle(id, "demo_employee")).toArray(DynamicObject[]::new);
        employees[0].set("position", "Senior engineer");
        employees[1].set("position", "Lead analyst");
        // Only position is named in the field set, so only that change of each of the two
        // employees is submitted under the batch number.
        Map<String, Object> submitted = ServiceFactory.getService(IDataFixApplicationService.class).batchDataFix(
                new DataFixMServiceBo(100L, Arrays.asList(employees), Collections.singleton("position"), BATCH), null);
        OperationResult result = (OperationResult) submitted.get("operationResult");
        System.out.println("Submitted: success pks " + result.getSuccessPkIds() + ", errors " + result.getAllErrorInfo());
        printTasks();

        // Task ids are read back by batch number rather than taken from the submit result, so
        // execution covers every task saved for the batch.
        List<Long> taskIds = Arrays.stream(tasks()).map(t -> (Long) t.getPkValue()).collect(Collectors.toList());
        actions.executeByTaskIdList(BATCH, taskIds);
        // Execution is handed to a scheduler job, so the state is printed only once awaitJob has
        // seen that job end.
        awaitJob(actions);
        System.out.println("After execute:");
        printState();

        actions.rollBackByBatchNumber(BATCH);
        awaitJob(actions);
        System.out.println("After roll back:");
        printState();

        runExtensionCase();
    }

    /** Runs the seeded extension case (a whole ISV entity from logic entity 521) through the task runner. */
    private static void runExtensionCase() {
        // ExtCaseTaskRunner.run gives the id of an hrbm_taskrecord row for case 560, which is
        // loaded to print its status and execution context.
        DynamicObject task = BusinessDataServiceHelper.loadSingle(ExtCaseTaskRunner.run(560L), "hrbm_taskrecord");
        System.out.println("Extension case task [" + task.getString("taskstatus") + "] context " + task.getString("execctx"));
        MainEntityType generated = MetadataUtils.getMainEntityType("isvdemo_training");
        System.out.println("  generated " + generated.getName() + " (table " + generated.getAlias() + ", parent "
                + generated.getInheritPath() + ") fields " + generated.getAllFields().keySet());
        // Relation and property rows are filtered by logic entity 521; properties are ordered by
        // propkey so the printed list keeps one order.
        for (DynamicObject rel : BusinessDataServiceHelper.load("hrbm_logicentityrel", "metadatanum,table",
                new QFilter("logicentity", "=", 521L).toArray())) {
            System.out.println("  relation " + rel.getString("metadatanum") + " -> table " + rel.getString("table"));
        }
        for (DynamicObject prop : BusinessDataServiceHelper.load("hrbm_prop", "propkey,table,tablefield,cusstatus",
                new QFilter("logicentity", "=", 521L).toArray(), "propkey")) {
            System.out.println("  prop " + prop.getString("propkey") + " -> " + prop.getString("table") + "."
                    + prop.getString("tablefield") + " [" + prop.getString("cusstatus") + "]");
        }
        System.out.println("  case done: " + BusinessDataServiceHelper.loadSingle(560L, "hrbm_extcasemanage").getString("cusstatus"));
    }

    private static void seed() throws Exception {
        // The resource has to be on the class path, since getResourceAsStream returns null
        // otherwise. The buffer is sized by available(), and the loop keeps reading because one
        // read call may return fewer bytes than asked.
        try (InputStream in = HrbmExample.class.getClassLoader().getResourceAsStream("example-seed.json")) {
            byte[] bytes = new byte[in.available()];
            int read = 0;
            while (read < bytes.length) {
                read += in.read(bytes, read, bytes.length - read);
            }
            JSONObject seed = JSON.parseObject(new String(bytes, StandardCharsets.UTF_8));
            // Each top-level key names an entity and holds an array of records; each record
            // becomes one new object, saved on its own.
            for (String entity : seed.keySet()) {
                JSONArray records = seed.getJSONArray(entity);
                for (int i = 0; i < records.size(); i++) {
                    DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
                    records.getJSONObject(i).forEach((key, value) -> {
                        // A JSON array fills the entry collection named by its key. The receiver
                        // of addNew()::set is evaluated once per row, so each JSON row gives one
                        // new entry row with all its keys set on it; for example entryentity
                        // [{bizid:1},{bizid:2}] adds two entry rows.
                        if (value instanceof JSONArray) {
                            for (Object row : (JSONArray) value) {
                                ((JSONObject) row).forEach(obj.getDynamicObjectCollection(key).addNew()::set);
                            }
                        } else {
                            obj.set(key, value);
                        }
                    });
                    BusinessDataServiceHelper.save(obj);
                }
            }
        }
    }

    private static DynamicObject[] tasks() {
        return BusinessDataServiceHelper.load("hrbm_dftask", "number,taskstatus,entryentity,entryentity.bizid,entryentity.newvalue_tag",
                new QFilter("batchnumber", "=", BATCH).toArray(), "number");
    }

    private static DynamicObject batch() {
        // awaitJob and printState read from this row directly, so the batch row must exist once
        // the fix has been submitted.
        return BusinessDataServiceHelper.loadSingle("hrbm_dftask_batch", "taskstatus,bostaskid", new QFilter("batchnumber", "=", BATCH).toArray());
    }

    private static void awaitJob(IDataFixActionDomainService actions) throws InterruptedException {
        Long batchId = (Long) batch().getPkValue();
        // Polls at most 200 times with 50 ms pauses, about 10 seconds plus the time of each call,
        // then gives up with IllegalStateException.
        for (int i = 0; i < 200; i++) {
            Map<Long, TaskInfo> jobs = actions.dealBosJobTaskStatus(Collections.singletonList(batchId));
            // A null map, a missing entry for the batch id or a job that has not ended all lead to
            // another pause and poll.
            TaskInfo job = jobs == null ? null : jobs.get(batchId);
            if (job != null && job.isTaskEnd()) {
                System.out.println("Job " + job.getId() + " " + job.getStatus());
                return;
            }
            Thread.sleep(50);
        }
        throw new IllegalStateException("job did not end");
    }

    private static void printTasks() {
        for (DynamicObject task : tasks()) {
            System.out.println("  task " + task.getString("number") + " [" + task.getString("taskstatus") + "] rows "
                    + task.getDynamicObjectCollection("entryentity").stream()
                    .map(r -> r.getLong("bizid") + "->" + r.getString("newvalue_tag")).collect(Collectors.toList()));
        }
    }

    private static void printState() {
        System.out.println("  batch " + BATCH + " [" + batch().getString("taskstatus") + "]");
        printTasks();
        for (String entity : new String[] {"demo_employee", "demo_contract"}) {
            for (DynamicObject row : BusinessDataServiceHelper.load(entity, "number,position", null, "number")) {
                System.out.println("  " + entity + " " + row.getString("number") + ": " + row.getString("position"));
            }
        }
        System.out.println("  log details: " + BusinessDataServiceHelper.count("hrbm_dflogdetail", new QFilter("batchnumber", "=", BATCH).toArray()));
    }
}
