package kd.hdtc.hrbm.business.domain.extcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.QueryEntityType;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrdbs.business.application.service.metadata.IDynamicQueryApplicationService;
import kd.hdtc.hrdbs.common.pojo.query.QueryField;
import kd.hdtc.hrdbs.common.pojo.query.QueryGenParam;
import kd.hdtc.hrdbs.common.pojo.query.QueryGenResult;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;

/**
 * EX1: shared task pools. Pools are over the task entities (task_task / task_taskhistory) and a source
 * bill (test_stpbill of the HR app test_hrapp); the query configs test_stpproc / test_stpfin and their
 * lists exist as test metadata.
 */
public class SharedTaskPoolTest {

    private final SharedTaskPoolDomainService service = ServiceFactory.getService(SharedTaskPoolDomainService.class);

    @Before
    public void seed() {
        BusinessDataServiceHelper.clearAll();
        for (String entity : new String[] {"task_task", "task_taskhistory", "test_stpbill", "test_stpbill2", "test_stpbill3",
                "test_stpproc", "test_stpfin"}) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
            obj.set("id", entity);
            obj.set("number", entity);
            obj.set("name", "Name of " + entity);
            BusinessDataServiceHelper.save(obj);
        }
        for (String form : new String[] {"test_stpbill", "test_stpbill2", "test_stpbill3", "test_stpproc", "test_stpfin",
                "test_stpproc_ql", "test_stpfin_ql"}) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bos_formmeta");
            obj.set("id", "F:" + form);
            obj.set("number", form);
            obj.set("name", "Form " + form);
            BusinessDataServiceHelper.save(obj);
        }
        app("hstc", "HR");
        app("test_hrapp", "HR");
        app("test_otherapp", "FI");
    }

    private static void app(String number, String cloud) {
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
        app.set("id", "APP:" + number);
        app.set("number", number);
        app.set("bizcloud", cloud);
        BusinessDataServiceHelper.save(app);
    }

    /** A pool over test_stpbill; its processing rows: subject (list, fast search), number (not in the list), bill amount. */
    private static DynamicObject pool(String number, String proc, String fin) {
        DynamicObject pool = BusinessDataServiceHelper.newDynamicObject("hrbm_sharedtaskpool");
        pool.set("number", number);
        pool.set("name", "Pool " + number);
        pool.set("enable", "1");
        pool.set("status", "C");
        pool.set("sourcebill_id", "test_stpbill");
        pool.set("realbillnumber", "test_stpbill");
        pool.set("mainquery_id", "task_task");
        pool.set("mainqueryh_id", "task_taskhistory");
        pool.set("processqueryconf", proc);
        pool.set("processqueryconfname", "Processing " + number);
        pool.set("processquerylist", proc + "_ql");
        pool.set("processquerylistname", "Processing list " + number);
        pool.set("finishqueryconf", fin);
        pool.set("finishqueryconfname", "Finished " + number);
        pool.set("finishquerylist", fin + "_ql");
        pool.set("finishquerylistname", "Finished list " + number);
        for (String side : new String[] {"process", "finish"}) {
            String main = "process".equals(side) ? "task_task" : "task_taskhistory";
            DynamicObjectCollection rows = pool.getDynamicObjectCollection(side + "entryentity");
            row(rows, side, main, "subject", "true", true);
            row(rows, side, main, "number", "false", false);
            DynamicObject bill = row(rows, side, "test_stpbill", "test_stpbill.amount", null, false);
            bill.set("sharedtasklistname" + side, "Amount");
        }
        BusinessDataServiceHelper.save(pool);
        return pool;
    }

    private static DynamicObject row(DynamicObjectCollection rows, String side, String entity, String field, String setList, boolean fast) {
        DynamicObject row = rows.addNew();
        row.set("entitynumber" + side, entity);
        row.set("fieldnumber" + side, field);
        row.set("fieldname" + side, "Field " + field);
        row.set("setlistfield" + side, setList);
        row.set("fastsearch" + side, fast);
        return row;
    }

    private static DynamicObject loadPool(Object id) {
        return BusinessDataServiceHelper.loadSingle(id, "hrbm_sharedtaskpool");
    }

    @Test
    public void readsPoolNumbersAndFieldMap() {
        DynamicObject p1 = pool("P1", "test_stpproc", "test_stpfin");
        pool("P2", "test_stpproc", "test_stpfin");

        DynamicObject read = service.queryTaskPoolById(p1.getPkValue());
        assertEquals("P1", read.getString("number"));
        assertEquals("test_stpbill", read.getDynamicObject("sourcebill").getString("number"));
        assertEquals("test_stpproc_ql", read.getString("processquerylist"));

        List<String> numbers = service.getAllShareTaskNumbers();
        assertEquals(8, numbers.size());
        assertEquals(new HashSet<>(Arrays.asList("test_stpproc", "test_stpproc_ql", "test_stpfin", "test_stpfin_ql")),
                new HashSet<>(numbers));

        Map<String, String> map = service.jsonStr2Map("{\"b\":\"2\",\"a\":\"1\"}");
        assertEquals(Arrays.asList("b", "a"), map.keySet().stream().collect(Collectors.toList()));
        assertTrue(service.jsonStr2Map(null).isEmpty());
    }

    @Test
    public void buildsProcessAndFinishParamsTheGeneratorAccepts() {
        DynamicObject pool = loadPool(pool("P1", "test_stpgenproc", "test_stpgenfin").getPkValue());
        IDynamicQueryApplicationService generator = kd.hdtc.hrdbs.business.common.ServiceFactory.getService(IDynamicQueryApplicationService.class);

        QueryGenParam process = service.buildGenParamForProcess(pool);
        assertEquals("test_stpgenproc", process.getNumber());
        assertEquals("task_task", process.getMainEntity().getNumber());
        assertEquals("test_stpbill", process.getSubQueryEntityList().get(0).getAlias());
        assertEquals("test_stpbill.id", process.getSubQueryEntityList().get(0).getRelationConditionList().get(0).getSubEntityProp());
        // the main-entity row not set to the list is left out; the bill field loses its alias prefix and takes the list name
        List<QueryField> fields = process.getQueryFieldList();
        assertEquals(Arrays.asList("subject", "amount"), fields.stream().map(QueryField::getFieldNumber).collect(Collectors.toList()));
        assertEquals("Amount", fields.get(1).getFieldName());
        assertTrue(fields.get(0).isFastFilter() && fields.get(0).isHyperLink());
        assertEquals(2, ((List<?>) process.getEntityOperationList()).size());

        QueryGenResult processResult = generator.generatePlatformQuery(process);
        assertTrue(String.valueOf(processResult.getThrowable()), processResult.isSuccess());
        QueryEntityType processQuery = (QueryEntityType) (Object) MetadataUtils.getMainEntityType(processResult.getExtQueryNumber());
        assertEquals("task_task", processQuery.getEntityName());
        assertEquals("hstc", processQuery.getAppId());

        QueryGenParam finish = service.buildGenParamForFinish(pool);
        assertEquals("task_taskhistory", finish.getMainEntity().getNumber());
        assertEquals("test_stpgenfin_ql", finish.getQueryList().getListNumber());
        assertEquals("hstc_sscbdfinish_ql", finish.getQueryList().getRelQueryListNumber());
        QueryGenResult finishResult = generator.generatePlatformQuery(finish);
        assertTrue(String.valueOf(finishResult.getThrowable()), finishResult.isSuccess());
        FormMetadata list = (FormMetadata) MetadataDao.readRuntimeMeta(
                MetadataDao.getIdByNumber("test_stpgenfin_ql", MetaCategory.Form), MetaCategory.Form);
        assertEquals("E:test_stpgenfin", list.getEntityId());
    }

    @Test
    public void moreThanTenFastSearchesAreRefusedCountingRowsLeftOutOfTheList() {
        DynamicObject pool = pool("P1", "test_stpproc", "test_stpfin");
        DynamicObjectCollection rows = pool.getDynamicObjectCollection("processentryentity");
        for (int i = 0; i < 10; i++) {
            row(rows, "process", "task_task", "number", "false", true);
        }
        try {
            service.buildGenParamForProcess(pool);
            fail("11 fast searches must be refused");
        } catch (IllegalArgumentException expected) {
            assertTrue(expected.getMessage().contains("10"));
        }
    }

    @Test
    public void syncsPoolIntoQueryListPoolThenOnlyTheName() {
        DynamicObject pool = loadPool(pool("P1", "test_stpproc", "test_stpfin").getPkValue());
        assertTrue(service.syncCustomTaskPool(pool));
        DynamicObject synced = BusinessDataServiceHelper.loadSingle(pool.getPkValue(), "task_querylistpool");
        assertEquals("P1", synced.getString("number"));
        assertEquals("test_stpproc_ql", synced.getDynamicObject("querylist").getString("number"));
        assertEquals("test_stpfin_ql", synced.getDynamicObject("querylisth").getString("number"));
        assertEquals("test_stpbill", synced.getDynamicObject("bill").getString("number"));
        assertEquals("task_task", synced.getDynamicObject("mainquery").getString("number"));

        pool.set("name", "Renamed");
        pool.set("number", "P1-new");
        assertTrue(service.syncCustomTaskPool(pool));
        synced = BusinessDataServiceHelper.loadSingle(pool.getPkValue(), "task_querylistpool");
        assertEquals("Renamed", synced.getString("name"));
        assertEquals("P1", synced.getString("number"));
    }

    @Test
    public void poolWithoutSourceBillIsNotSynced() {
        DynamicObject pool = loadPool(pool("P1", "test_stpproc", "test_stpfin").getPkValue());
        pool.set("sourcebill", null);
        assertFalse(service.syncCustomTaskPool(pool));
        assertNull(BusinessDataServiceHelper.loadSingle(pool.getPkValue(), "task_querylistpool"));
    }

    private static long listPool(String number, String bill) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("task_querylistpool");
        row.set("number", number);
        row.set("name", "List pool " + number);
        row.set("enable", "1");
        row.set("status", "C");
        row.set("mainquery_id", "task_task");
        row.set("mainqueryh_id", "task_taskhistory");
        if (bill != null) {
            row.set("bill_id", "F:" + bill);
        }
        row.set("realbillnumber", bill);
        row.set("querylist_id", "F:test_stpproc_ql");
        row.set("querylisth_id", "F:test_stpfin_ql");
        return (Long) BusinessDataServiceHelper.save(row);
    }

    @Test
    public void syncsHrQueryListPoolsIntoNewPools() {
        pool("P0", "test_stpproc", "test_stpfin");
        long first = listPool("L1", "test_stpbill");
        long second = listPool("L2", "test_stpbill2");
        listPool("L3", "test_stpbill3");
        listPool("P0", "test_stpbill");
        listPool("L5", null);

        Map<String, Object> result = service.syncTaskQueryListPool();

        assertEquals(2, result.get("totalCount"));
        assertEquals(2, result.get("successCount"));
        assertEquals(0, result.get("errorCount"));
        DynamicObject created = loadPool(first);
        assertEquals("L1", created.getString("number"));
        assertEquals("test_stpbill", created.getDynamicObject("sourcebill").getString("number"));
        assertEquals("test_stpproc_ql", created.getString("processquerylist"));
        assertEquals("test_stpproc", created.getString("processqueryconf"));
        assertEquals("Form test_stpfin", created.getString("finishqueryconfname"));
        assertEquals("isvtest", created.getString("isv"));
        assertNotNull(loadPool(second));
        assertEquals(3, BusinessDataServiceHelper.count("hrbm_sharedtaskpool", null));
    }

    @Test
    public void deletesAndReadsPoolsByIds() {
        Object p1 = pool("P1", "test_stpproc", "test_stpfin").getPkValue();
        Object p2 = pool("P2", "test_stpproc", "test_stpfin").getPkValue();
        assertEquals(2, service.getTaskPoolByIds(new HashSet<>(Arrays.asList((Long) p1, (Long) p2))).size());

        service.deleteTaskPoolById(p1);

        List<DynamicObject> left = service.getTaskPoolByIds(new HashSet<>(Arrays.asList((Long) p1, (Long) p2)));
        assertEquals(1, left.size());
        assertEquals(p2, left.get(0).getPkValue());
        assertEquals("1", left.get(0).getString("enable"));
    }

    @Test
    public void addsPermissionRowsForBothQueryConfigs() {
        DynamicObject perm = BusinessDataServiceHelper.newDynamicObject("hrcs_permrelat");
        perm.set("entitytype", "task_task");
        perm.set("mainpermitem", "QXX0001");
        perm.set("bizapp_id", "APP:hstc");
        perm.getDynamicObjectCollection("entryentity").addNew().set("permitem", "OLD");
        Object permId = BusinessDataServiceHelper.save(perm);
        DynamicObject pool = loadPool(pool("P1", "test_stpproc", "test_stpfin").getPkValue());

        service.generatepermRel(pool);

        DynamicObjectCollection rows = BusinessDataServiceHelper.loadSingle(permId, "hrcs_permrelat").getDynamicObjectCollection("entryentity");
        assertEquals(3, rows.size());
        assertEquals(new HashSet<>(Arrays.asList("test_stpproc", "test_stpfin")), rows.stream().skip(1)
                .map(r -> r.getDynamicObject("entitytypeid").getString("number")).collect(Collectors.toSet()));
        for (DynamicObject row : rows.subList(1, 3)) {
            assertEquals("APP:hstc", row.getDynamicObject("app").getPkValue());
            assertEquals("QXX0001", row.getString("permitemid"));
        }
        assertTrue(rows.stream().allMatch(r -> "QXX0001".equals(r.getString("permitem"))));

        // without a relation record of the task entities nothing is written
        BusinessDataServiceHelper.delete("hrcs_permrelat", new QFilter[] {new QFilter("id", "=", permId)});
        service.generatepermRel(pool);
        assertEquals(0, BusinessDataServiceHelper.count("hrcs_permrelat", null));
    }
}
