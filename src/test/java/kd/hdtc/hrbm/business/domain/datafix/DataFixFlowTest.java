/*
 * Tests that drive data fix through its full life: submit a batch, run its tasks through the
 * scheduler, then roll it back. Each test starts from `DataFixTestData.seed()`, which empties the
 * store, so batch numbers and counts never carry over between tests. Submission goes through
 * `batchDataFix`, execution through `executeByTaskIdList` followed by polling of the batch's
 * scheduler job, and rollback through `rollBackByBatchNumber` with the same polling. The
 * assertions read back the status of the batch and its tasks ("I" after submit, "C" after
 * execution, "RC" after rollback), the task tree, its entry rows, and the log tables.
 */
package kd.hdtc.hrbm.business.domain.datafix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrbm.business.application.service.datafix.IDataFixApplicationService;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.domain.datafix.bo.exec.DFExcDataValueBo;
import kd.hdtc.hrbm.business.domain.datafix.entity.impl.DFTaskEntityServiceImpl;
import kd.hdtc.hrbm.common.pojo.datafix.DataFixDataParam;
import kd.hdtc.hrbm.common.pojo.datafix.DataFixParam;

/**
 * The data-fix jobs from their entry points: submit, execute through the scheduler, roll back.
 */
public class DataFixFlowTest {

    /**
     * JUnit builds a new instance for each test method, so this lookup runs once per test. It is
     * used by the rollback steps.
     */
    private final IDataFixActionDomainService actionService = ServiceFactory.getService(IDataFixActionDomainService.class);

    @Test
    public void submitBuildsBatchAndCascadingTaskTree() {
        DataFixTestData data = DataFixTestData.seed();
        // The child relation R2 gets an extra clause that names both seeded contracts, C0 and C1.
        // The cascade must therefore still reach both contracts while evaluating a condition that
        // holds more than the `#{$id}` placeholder.
        DynamicObject relation = BusinessDataServiceHelper.loadSingle("hrbm_dfbloodrelation", "condition",
                new QFilter("number", "=", "R2").toArray());
        relation.set("condition", "person.id = #{$id} and number in ('C0', 'C1')");
        BusinessDataServiceHelper.save(relation);
        // Persons 0 and 1 get new nicknames. Person 2 is sent with its stored nickname unchanged.
        OperationResult result = data.submit("B1");

        // Only the two changed persons succeed, and the unchanged person 2 comes back as the
        // single error row.
        assertEquals(Arrays.asList(data.personIds[0], data.personIds[1]), result.getSuccessPkIds());
        assertEquals(1, result.getAllErrorInfo().size());
        assertEquals(data.personIds[2], result.getAllErrorInfo().get(0).getPkValue());
        // Right after submit, before any execution, the batch is in status "I".
        assertEquals("I", DataFixTestData.batch("B1").getString("taskstatus"));
        // `tasks()` orders by task number, so the root task is expected first and its cascading
        // contract task second.
        DynamicObject[] tasks = DataFixTestData.tasks("B1");
        assertEquals(2, tasks.length);
        DynamicObject root = tasks[0];
        DynamicObject child = tasks[1];
        // A root task holds no reference to a root of its own. The child points back to it through
        // `parent`.
        assertEquals(null, root.get("root"));
        assertEquals(root.getPkValue(), child.getDynamicObject("parent").getPkValue());
        assertEquals(2, root.getDynamicObjectCollection("entryentity").size());
        assertEquals(2, child.getDynamicObjectCollection("entryentity").size());
        // each contract takes the new value of its own person
        for (DynamicObject row : child.getDynamicObjectCollection("entryentity")) {
            // Contract i belongs to person i and was seeded with nickname "old"+i. So the row for
            // contract 0 must carry new0/old0, and the other row new1/old1.
            int index = row.getLong("bizid") == data.contractIds[0] ? 0 : 1;
            assertEquals("new" + index, row.getString("newvalue_tag"));
            assertEquals("old" + index, row.getString("oldvalue_tag"));
        }
    }

    @Test
    public void failedTaskSaveLeavesNoBatchBehind() throws Exception {
        DataFixTestData data = DataFixTestData.seed();
        Object domainService = ServiceFactory.getService(IDataFixDomainService.class);
        Field taskService = domainService.getClass().getDeclaredField("taskEntityService");
        taskService.setAccessible(true);
        // The original writer is kept here and put back in the finally block, so the service
        // obtained from `ServiceFactory` is left as found for later tests.
        Object saved = taskService.get(domainService);
        // the task table refuses the new rows, as a database may
        taskService.set(domainService, new DFTaskEntityServiceImpl() {
            @Override
            public Object[] save(DynamicObject[] dynamicObjects) {
                throw new IllegalStateException("task rows refused");
            }
        });
        try {
            data.submit("B9");
            // Reached only if `submit` returns normally instead of passing the exception up.
            fail();
        } catch (IllegalStateException expected) {
            // the batch record and its create log go with the tasks
        } finally {
            taskService.set(domainService, saved);
        }
        assertNull(DataFixTestData.batch("B9"));
        // A null filter counts every row, so this checks that the log table is wholly empty, not
        // just empty for B9.
        assertEquals(0, BusinessDataServiceHelper.count("hrbm_dftask_bhlog", null));
    }

    @Test
    public void submitRefusesMissingSceneEmptyRowsUnsupportedFieldsAndBlockingBatch() {
        DataFixTestData data = DataFixTestData.seed();
        DynamicObject[] persons = data.persons();
        // Only `age` is changed. The seeded relations cover only `nickname`, so the field has no
        // relation to fix through.
        persons[0].set("age", 99L);

        assertEquals("修复场景不能为空", DataFixTestData.submit(12345L, persons, "X1", "age").getMessage());
        OperationResult empty = new OperationResult();
        // `commonValidate` is called directly with an empty row list, because `submit` always
        // sends rows.
        ServiceFactory.getService(IDataFixApplicationService.class).commonValidate(
                BusinessDataServiceHelper.loadSingle(data.sceneId, "hrbm_dfsceneinfo"), Collections.singleton("age"),
                Collections.emptyList(), "X2", empty);
        assertEquals("修复的数据不能为空", empty.getMessage());
        OperationResult unsupported = DataFixTestData.submit(data.sceneId, persons, "X3", "age");
        assertFalse(unsupported.isSuccess());
        assertEquals("导入修改的字段都不支持数据修复", unsupported.getMessage());
        // A refused submit must create no task at all.
        assertEquals(0, BusinessDataServiceHelper.count("hrbm_dftask", null));

        data.submit("X4");
        // X4 has been submitted but not executed. X5 is refused with no success rows, its message
        // ends with the blocking batch number, and no X5 batch record is created.
        OperationResult blocked = data.submit("X5");
        assertTrue(blocked.getSuccessPkIds().isEmpty());
        assertTrue(blocked.getMessage().endsWith("X4"));
        assertEquals(null, DataFixTestData.batch("X5"));
    }

    @Test
    public void executeWritesEveryFieldKindAndRollBackRestoresIt() throws Exception {
        DataFixTestData data = DataFixTestData.seed();
        String[] fields = {"remark", "age", "dept", "depts", "name"};
        for (String field : fields) {
            // A root id of 0 makes each relation its own root. So each field gives one task, and
            // five tasks are expected.
            DataFixTestData.relation("R_" + field, "test_dfperson", field, 0L, null);
        }
        long[] depts = new long[2];
        for (int i = 0; i < 2; i++) {
            DynamicObject dept = BusinessDataServiceHelper.newDynamicObject("test_dfdept");
            dept.set("number", "D" + i);
            depts[i] = (Long) BusinessDataServiceHelper.save(dept);
        }
        DynamicObject person = data.persons()[0];
        person.set("remark", "short");
        person.set("remark_tag", "old long text");
        person.set("age", 30L);
        person.set("dept_id", depts[0]);
        person.getDynamicObjectCollection("depts").addNew().set("fbasedataid_id", depts[0]);
        person.set("name", "Old name");
        BusinessDataServiceHelper.save(person);

        // The record is reloaded after the save, so the stored old values are read from it. It
        // then gets a new value for every field.
        DynamicObject changed = BusinessDataServiceHelper.loadSingle(data.personIds[0], "test_dfperson");
        changed.set("remark_tag", "new long text");
        changed.set("age", 31L);
        changed.set("dept_id", depts[1]);
        // The reloaded collection already holds `depts[0]`, so adding `depts[1]` gives two
        // entries. After the fix the count is 2, and after rollback it is 1 again.
        changed.getDynamicObjectCollection("depts").addNew().set("fbasedataid_id", depts[1]);
        changed.set("name", "New name");
        OperationResult result = DataFixTestData.submit(data.sceneId, new DynamicObject[] {changed}, "B3", fields);
        assertEquals(Collections.singletonList(data.personIds[0]), result.getSuccessPkIds());
        assertEquals(fields.length, DataFixTestData.tasks("B3").length);

        DataFixTestData.executeAll("B3");
        DynamicObject fixed = BusinessDataServiceHelper.loadSingle(data.personIds[0], "test_dfperson");
        assertEquals("C", DataFixTestData.batch("B3").getString("taskstatus"));
        assertEquals("new long text", fixed.getString("remark_tag"));
        assertEquals(31L, fixed.getLong("age"));
        assertEquals(depts[1], fixed.getLong("dept_id"));
        assertEquals(2, fixed.getDynamicObjectCollection("depts").size());
        assertEquals("New name", fixed.getString("name"));

        ServiceFactory.getService(IDataFixActionDomainService.class).rollBackByBatchNumber("B3");
        DataFixTestData.awaitJob("B3");
        DynamicObject restored = BusinessDataServiceHelper.loadSingle(data.personIds[0], "test_dfperson");
        assertEquals("old long text", restored.getString("remark_tag"));
        assertEquals(30L, restored.getLong("age"));
        assertEquals(depts[0], restored.getLong("dept_id"));
        assertEquals(1, restored.getDynamicObjectCollection("depts").size());
        assertEquals("Old name", restored.getString("name"));
    }

    @Test
    public void valueWriteSkipsOnlyARecordWithoutItsParameter() {
        DataFixTestData data = DataFixTestData.seed();
        DataFixParam param = new DataFixParam();
        param.setEntityNumber("test_dfperson");
        param.setField("nickname");
        // the first id, written with a leading zero, loads person 0 but keys no parameter of it
        for (Object id : new Object[] {"0" + data.personIds[0], data.personIds[1]}) {
            DataFixDataParam row = new DataFixDataParam();
            row.setId(id);
            row.setNewValue("new");
            param.getDataFixDataParamList().add(row);
        }
        DFExcDataValueBo valueBo = new DFExcDataValueBo(param);
        valueBo.doPackage(false);
        // Only person 1's row is packaged, and only one log detail is produced for it.
        assertEquals(1, valueBo.getBaseDataDyList().size());
        assertEquals(data.personIds[1], valueBo.getBaseDataDyList().get(0).getPkValue());
        assertEquals(1, valueBo.getDataFixLogDetailBoList().size());
    }

    @Test
    public void executeThroughSchedulerThenRollBack() throws Exception {
        DataFixTestData data = DataFixTestData.seed();
        data.submit("B2");
        DataFixTestData.executeAll("B2");

        assertEquals("C", DataFixTestData.batch("B2").getString("taskstatus"));
        assertEquals("new0", DataFixTestData.nickname("test_dfperson", data.personIds[0]));
        assertEquals("new1", DataFixTestData.nickname("test_dfcontract", data.contractIds[1]));
        assertEquals(4, BusinessDataServiceHelper.count("hrbm_dflogdetail", new QFilter("batchnumber", "=", "B2").toArray()));
        for (DynamicObject task : DataFixTestData.tasks("B2")) {
            assertEquals("C", task.getString("taskstatus"));
        }

        // Rollback runs as its own scheduler job. `awaitJob` polls the `bostaskid` stored on the
        // batch record.
        actionService.rollBackByBatchNumber("B2");
        DataFixTestData.awaitJob("B2");

        assertEquals("RC", DataFixTestData.batch("B2").getString("taskstatus"));
        assertEquals("old0", DataFixTestData.nickname("test_dfperson", data.personIds[0]));
        assertEquals("old1", DataFixTestData.nickname("test_dfcontract", data.contractIds[1]));
        // No task may be left in any status other than "RC".
        assertFalse(Arrays.stream(DataFixTestData.tasks("B2")).anyMatch(t -> !"RC".equals(t.getString("taskstatus"))));
        // Submit, execution and rollback each write behaviour-log rows, so the table holds at
        // least three rows after the full cycle.
        assertTrue(BusinessDataServiceHelper.count("hrbm_dftask_bhlog", null) >= 3);
    }

    @Test
    public void cascadingChildThatFindsNoRecordsCompletes() throws Exception {
        DataFixTestData data = DataFixTestData.seed();
        DynamicObject[] persons = data.persons();
        persons[2].set("nickname", "new2");
        DataFixTestData.submit(data.sceneId, new DynamicObject[] {persons[2]}, "B4", "nickname");
        assertEquals(0, DataFixTestData.tasks("B4")[1].getDynamicObjectCollection("entryentity").size());
        DataFixTestData.executeAll("B4");

        assertEquals("C", DataFixTestData.batch("B4").getString("taskstatus"));
        assertEquals("new2", DataFixTestData.nickname("test_dfperson", data.personIds[2]));
        actionService.rollBackByBatchNumber("B4");
        DataFixTestData.awaitJob("B4");
        assertEquals("RC", DataFixTestData.batch("B4").getString("taskstatus"));
    }
}
