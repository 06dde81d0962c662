/*
 * Builds the fixture that both data-fix test classes share, and holds the calls they use to drive
 * a batch. `seed()` first empties the store and then writes scene S1 over `test_dfperson`. It adds
 * a root relation on the person nickname and a child relation that carries it to the contract
 * nickname through `person.id = #{$id}`, three persons P0 to P2 with nicknames old0 to old2, and
 * contracts C0 and C1 owned by persons 0 and 1. The static helpers submit rows through the
 * application service, run a batch's tasks and wait on its scheduler job, and read back the batch,
 * its tasks and nicknames. `executeAll` and `awaitJob` only work after a submit has created the
 * batch record.
 */
package kd.hdtc.hrbm.business.domain.datafix;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.hdtc.hrbm.business.application.service.datafix.IDataFixApplicationService;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hr.hbp.common.model.hdtc.hrbm.datafix.DataFixMServiceBo;

/**
 * Seeds a data-fix scene in the stand-in: persons (test_dfperson) whose nickname cascades to their
 * contracts (test_dfcontract) through a root and a child blood relation.
 */
public class DataFixTestData {

    public long sceneId;
    public long rootRelationId;
    /**
     * `seed` fills these ids. `contractIds[i]` belongs to `personIds[i]`, so person 2 has no
     * contract.
     */
    public long[] personIds = new long[3];
    public long[] contractIds = new long[2];

    public static DataFixTestData seed() {
        // Each call starts from an empty store. This is why every test can reuse numbers such as
        // S1 and R1.
        BusinessDataServiceHelper.clearAll();
        DataFixTestData data = new DataFixTestData();
        for (String entity : new String[] {"test_dfperson", "test_dfcontract"}) {
            DynamicObject entityObject = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
            // The entity record's id equals its number, so the scene and the relations can refer
            // to the entity by its number.
            entityObject.set("id", entity);
            entityObject.set("number", entity);
            BusinessDataServiceHelper.save(entityObject);
        }
        DynamicObject scene = BusinessDataServiceHelper.newDynamicObject("hrbm_dfsceneinfo");
        scene.set("number", "S1");
        scene.set("name", "Person scene");
        scene.set("entity_id", "test_dfperson");
        scene.set("linkentity_id", "test_dfperson");
        scene.set("enable", "1");
        data.sceneId = (Long) BusinessDataServiceHelper.save(scene);
        data.rootRelationId = relation("R1", "test_dfperson", "nickname", 0L, null);
        relation("R2", "test_dfcontract", "nickname", data.rootRelationId, "person.id = #{$id}");
        for (int i = 0; i < 3; i++) {
            DynamicObject person = BusinessDataServiceHelper.newDynamicObject("test_dfperson");
            person.set("number", "P" + i);
            person.set("nickname", "old" + i);
            data.personIds[i] = (Long) BusinessDataServiceHelper.save(person);
        }
        for (int i = 0; i < 2; i++) {
            DynamicObject contract = BusinessDataServiceHelper.newDynamicObject("test_dfcontract");
            contract.set("number", "C" + i);
            contract.set("person_id", data.personIds[i]);
            contract.set("nickname", "old" + i);
            data.contractIds[i] = (Long) BusinessDataServiceHelper.save(contract);
        }
        return data;
    }

    /**
     * Sets the root and the parent to the same id. So a root id of 0 makes a root relation, and
     * any other id makes a direct child of that root. Deeper trees are not built. Each relation is
     * enabled and handled as "ORM", and the saved id is returned.
     */
    public static long relation(String number, String entity, String field, long rootId, String condition) {
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("hrbm_dfbloodrelation");
        relation.set("number", number);
        relation.set("entity_id", entity);
        relation.set("fieldkey", field);
        relation.set("handleway", "ORM");
        relation.set("enable", "1");
        relation.set("root_id", rootId);
        relation.set("parent_id", rootId);
        relation.set("condition", condition);
        return (Long) BusinessDataServiceHelper.save(relation);
    }

    /** Submits persons 0 and 1 with new nicknames and person 2 unchanged, as the import page does. */
    public OperationResult submit(String batchNumber) {
        // Every call loads fresh copies, so edits here reach the store only through the submit.
        DynamicObject[] persons = persons();
        persons[0].set("nickname", "new0");
        persons[1].set("nickname", "new1");
        return submit(sceneId, persons, batchNumber, "nickname");
    }

    public DynamicObject[] persons() {
        return Arrays.stream(personIds).mapToObj(id -> BusinessDataServiceHelper.loadSingle(id, "test_dfperson")).toArray(DynamicObject[]::new);
    }

    /**
     * The fields go into a set, so a field repeated in the arguments is sent only once. The result
     * map is unpacked to the `OperationResult` stored under "operationResult".
     */
    public static OperationResult submit(long sceneId, DynamicObject[] rows, String batchNumber, String... fields) {
        Map<String, Object> result = ServiceFactory.getService(IDataFixApplicationService.class).batchDataFix(
                new DataFixMServiceBo(sceneId, Arrays.asList(rows), new HashSet<>(Arrays.asList(fields)), batchNumber), null);
        return (OperationResult) result.get("operationResult");
    }

    /** Runs every task of the batch through the scheduler and waits for it. */
    public static void executeAll(String batchNumber) throws InterruptedException {
        // Task ids are taken in task-number order. They are handed to the action service, which
        // runs them as a scheduler job recorded on the batch.
        List<Long> taskIds = Arrays.stream(tasks(batchNumber)).map(t -> (Long) t.getPkValue()).collect(Collectors.toList());
        ServiceFactory.getService(IDataFixActionDomainService.class).executeByTaskIdList(batchNumber, taskIds);
        awaitJob(batchNumber);
    }

    public static String nickname(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity).getString("nickname");
    }

    public static DynamicObject batch(String batchNumber) {
        // Loads only the status and the scheduler task id. The tests expect null when no batch has
        // the given number.
        return BusinessDataServiceHelper.loadSingle("hrbm_dftask_batch", "taskstatus,bostaskid",
                new QFilter("batchnumber", "=", batchNumber).toArray());
    }

    public static DynamicObject[] tasks(String batchNumber) {
        // Loads the tree references and the entry columns the tests assert on, sorted by task
        // number.
        return BusinessDataServiceHelper.load("hrbm_dftask", "number,taskstatus,root,parent,entryentity,entryentity.bizid,"
                + "entryentity.newvalue_tag,entryentity.oldvalue_tag", new QFilter("batchnumber", "=", batchNumber).toArray(), "number");
    }

    /** Waits for the batch's scheduler job to end. */
    public static void awaitJob(String batchNumber) throws InterruptedException {
        String taskId = batch(batchNumber).getString("bostaskid");
        // Polls up to 200 times, 50 ms apart, which is about 10 seconds, before failing the test.
        for (int i = 0; i < 200; i++) {
            if (ScheduleServiceHelper.queryTask(taskId).isTaskEnd()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("job of batch " + batchNumber + " did not end");
    }
}
