/*
 * Runs BizModelImportHandlerChain over JSON export folders under the test classpath and checks the
 * rows it stores, the per-file detail rows it adds to an execution record, and the failure rows it
 * collects. setUp clears the store and builds a fresh record and failure list for each test. run
 * hands the chosen files to a new chain in reverse name order. Because each test later reads the
 * details back in ascending prefix order, the tests show that the chain orders the files itself.
 * When a test needs to query the stored details, it saves the record after running.
 */
package kd.hdtc.hrbm.business.domain.dataupgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.domain.dataupgrade.dataimport.handler.BizModelImportHandlerChain;
import kd.hdtc.hrbm.business.domain.dataupgrade.entity.IDataExecRecordEntityService;
import kd.hdtc.hrbm.business.domain.dataupgrade.entity.IDataFailRecordEntityService;

/**
 * Business-model export files imported in dependency order onto an execution record, rows
 * upserted by their unique key, failures recorded and the chain stopped at the first failing file.
 */
public class BizModelImportTest {

    /**
     * Both services come from ServiceFactory once per test instance: recordService builds, saves
     * and queries the execution record, and failService saves and queries failure rows.
     */
    private final IDataExecRecordEntityService recordService = ServiceFactory.getService(IDataExecRecordEntityService.class);
    private final IDataFailRecordEntityService failService = ServiceFactory.getService(IDataFailRecordEntityService.class);

    /**
     * Holds the execution record whose entryentity gains one detail row per file the chain
     * handles. One record is reused by every run call in a test, so a second run sees the details
     * written by the first.
     */
    private DynamicObject record;
    /**
     * The chain appends failure rows here; each row carries a failresult message and an
     * execrecorddetail that points at the detail row of the failing file.
     */
    private List<DynamicObject> fails;

    @Before
    public void setUp() {
        // Empties the store so rows left by an earlier test cannot match the unique keys that
        // imported rows are upserted by.
        BusinessDataServiceHelper.clearAll();
        record = recordService.generateEmptyDynamicObject();
        record.set("number", "UP-1");
        fails = new ArrayList<>();
    }

    /**
     * toURI needs the resource folder to exist on the file system; if it is missing, getResource
     * returns null and this throws.
     */
    private static File dir(String name) throws Exception {
        return new File(BizModelImportTest.class.getResource("/dataupgrade/bizmodel/" + name).toURI());
    }

    /** Runs a new chain over the named files of a folder (all of them when none is named), handed over in reverse name order. */
    private boolean run(String folder, String... names) throws Exception {
        // With no names given, every file in the folder is handed over; otherwise only the files
        // whose names are listed.
        File[] files = dir(folder).listFiles();
        BizModelImportHandlerChain chain = new BizModelImportHandlerChain(record, fails);
        Arrays.stream(files).filter(f -> names.length == 0 || Arrays.asList(names).contains(f.getName()))
                .sorted(Comparator.comparing(File::getName).reversed()).forEach(chain::buildHandler);
        // Returns false once a file fails; the failing file's detail row and failure row are
        // already written by then.
        return chain.doExecute();
    }

    /**
     * A null filter loads every row of the entity, sorted by id, with only the listed fields
     * loaded.
     */
    private static DynamicObject[] rows(String entity, String fields) {
        return BusinessDataServiceHelper.load(entity, fields, null, "id");
    }

    private static List<String> column(DynamicObjectCollection rows, String field) {
        return rows.stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    @Test
    public void importsEveryKindInDependencyOrder() throws Exception {
        assertTrue(run("full"));
        // The record must be saved before queryOne, because queryOne reads the detail rows back
        // from the store by the record's primary key.
        recordService.save(record);

        DynamicObjectCollection details = recordService.queryOne("entryentity.filename,entryentity.metadatanumber,"
                + "entryentity.detailstatus,entryentity.successnum", record.getPkValue()).getDynamicObjectCollection("entryentity");
        // The details follow the numeric prefixes, with 4_1 before 4_2, even though the files were
        // handed over in reverse. Two files both feed hrbm_logicentity.
        assertEquals(Arrays.asList("1_HDTC_hrbm_cloud.json", "2_HDTC_hrbm_app.json", "3_HDTC_hrbm_bizobj.json",
                "4_1_HDTC_hrbm_logicentity.json", "4_2_HDTC_hrbm_logicentity.json", "5_HDTC_hrbm_logicentityrel.json",
                "6_HDTC_hrbm_entitycardentry.json", "7_HDTC_hrbm_entityrelcard.json", "8_HDTC_hrbm_prop.json",
                "9_HDTC_hrbm_proprel.json"), column(details, "filename"));
        assertEquals(Arrays.asList("hrbm_cloud", "hrbm_app", "hrbm_bizobj", "hrbm_logicentity", "hrbm_logicentity",
                "hrbm_logicentityrel", "hrbm_entitycardentry", "hrbm_entityrelcard", "hrbm_prop", "hrbm_proprel"),
                column(details, "metadatanumber"));
        // successnum counts the rows each file imported: 1 from 4_1 plus 2 from 4_2 gives the
        // three logic entities checked below, and 2 from file 8 gives the two properties.
        assertEquals(Arrays.asList("1", "1", "1", "1", "2", "1", "1", "1", "2", "1"), column(details, "successnum"));
        // A detailstatus of "1" marks a file that succeeded; the broken-folder test shows "2" for
        // a file that failed.
        assertTrue(details.stream().allMatch(d -> "1".equals(d.getString("detailstatus"))));
        assertTrue(fails.isEmpty());

        assertEquals("hr", rows("hrbm_cloud", "number")[0].getString("number"));
        assertEquals("hrbm_demo", rows("hrbm_bizobj", "app")[0].getString("app.number"));
        DynamicObject[] logicEntities = rows("hrbm_logicentity", "number,pid,entryentity.epropkey");
        // The ids 301 to 303 come from the files and are kept, and the third entity's pid of 301
        // makes it a child of the first.
        assertEquals(Arrays.asList(301L, 302L, 303L), Arrays.stream(logicEntities).map(d -> d.getLong("id")).collect(Collectors.toList()));
        assertEquals(301L, logicEntities[2].getLong("pid_id"));
        assertEquals("age", logicEntities[0].getDynamicObjectCollection("entryentity").get(0).getString("epropkey"));
        assertEquals(1, rows("hrbm_logicentityrel", "metadatanum").length);
        // The card entry's property reference resolves to id 601, the property that the
        // hrbm_proprel rows below use as their source.
        assertEquals(601L, rows("hrbm_entitycardentry", "entryentity.prop")[0]
                .getDynamicObjectCollection("entryentity").get(0).getLong("prop_id"));
        assertEquals(302L, rows("hrbm_entityrelcard", "rellogicentity")[0].getLong("rellogicentity_id"));
        assertEquals(2, rows("hrbm_prop", "number").length);
        assertEquals("school", rows("hrbm_proprel", "targetprop")[0].getString("targetprop.number"));
    }

    /** By id the imported row is copied whole; by number or by a composite key the stored id is kept. */
    @Test
    public void existingRowsAreUpdatedByTheirUniqueKey() throws Exception {
        // This cloud is saved with no id, so only its number "hr" can match the imported row. The
        // assertions expect the same primary key with the file's name written over the old one.
        DynamicObject cloud = BusinessDataServiceHelper.newDynamicObject("hrbm_cloud");
        cloud.set("number", "hr");
        cloud.set("name", "old cloud");
        Object cloudId = BusinessDataServiceHelper.save(cloud);
        // This app has the imported id 101 but a different number, and afterwards one app remains
        // with the file's number, so rows matched by id take the file's values.
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("hrbm_app");
        app.set("id", 101L);
        app.set("number", "old_app");
        BusinessDataServiceHelper.save(app);
        // Both relations share source 601, but only the first has target 602. The assertions show
        // the 601→602 row keeping relId and taking reltype "1", while the 601→699 row keeps "0".
        DynamicObject rel = BusinessDataServiceHelper.newDynamicObject("hrbm_proprel");
        rel.set("sourceprop_id", 601L);
        rel.set("targetprop_id", 602L);
        rel.set("reltype", "0");
        Object relId = BusinessDataServiceHelper.save(rel);
        DynamicObject otherRel = BusinessDataServiceHelper.newDynamicObject("hrbm_proprel");
        otherRel.set("sourceprop_id", 601L);
        otherRel.set("targetprop_id", 699L);
        otherRel.set("reltype", "0");
        BusinessDataServiceHelper.save(otherRel);

        // Only three files are imported, so this shows they go through without the files in
        // between.
        assertTrue(run("full", "1_HDTC_hrbm_cloud.json", "2_HDTC_hrbm_app.json", "9_HDTC_hrbm_proprel.json"));

        DynamicObject[] clouds = rows("hrbm_cloud", "number,name");
        assertEquals(1, clouds.length);
        assertEquals(cloudId, clouds[0].getPkValue());
        assertEquals("HR cloud", clouds[0].getString("name"));
        DynamicObject[] apps = rows("hrbm_app", "number");
        assertEquals(1, apps.length);
        assertEquals("hrbm_demo", apps[0].getString("number"));
        DynamicObject[] rels = rows("hrbm_proprel", "targetprop,reltype");
        assertEquals(2, rels.length);
        assertEquals(relId, rels[0].getPkValue());
        assertEquals(Arrays.asList("1", "0"), Arrays.stream(rels).map(r -> r.getString("reltype")).collect(Collectors.toList()));
    }

    /** Matched by id, the stored logic entity takes the file's property rows in place of its own. */
    @Test
    public void existingLogicEntityTakesTheFilesPropertyRows() throws Exception {
        // The stored entity has the imported id 301 and two property rows, old_a and old_b; after
        // the import only the file's row "age" is left.
        DynamicObject entity = BusinessDataServiceHelper.newDynamicObject("hrbm_logicentity");
        entity.set("id", 301L);
        entity.set("number", "le_old");
        entity.getDynamicObjectCollection("entryentity").addNew().set("epropkey", "old_a");
        entity.getDynamicObjectCollection("entryentity").addNew().set("epropkey", "old_b");
        BusinessDataServiceHelper.save(entity);

        assertTrue(run("full", "4_1_HDTC_hrbm_logicentity.json"));

        DynamicObject[] stored = rows("hrbm_logicentity", "number,entryentity.epropkey");
        assertEquals("le_person", stored[0].getString("number"));
        assertEquals(Arrays.asList("age"), column(stored[0].getDynamicObjectCollection("entryentity"), "epropkey"));
    }

    @Test
    public void firstFailingFileIsRecordedAndStopsTheChain() throws Exception {
        // The broken folder makes the chain return false.
        assertFalse(run("broken"));
        // The record and the failure rows are saved so that the details and the failure rows can
        // be queried and joined through execrecorddetail.
        recordService.save(record);
        failService.save(fails);

        DynamicObjectCollection details = recordService.queryOne("entryentity.filename,entryentity.detailstatus,"
                + "entryentity.failnum", record.getPkValue()).getDynamicObjectCollection("entryentity");
        // Only two details exist: file 2 succeeded and file 3 failed, and no detail is written for
        // the files after it.
        assertEquals(Arrays.asList("2_HDTC_hrbm_app.json", "3_HDTC_hrbm_bizobj.json"), column(details, "filename"));
        assertEquals(Arrays.asList("1", "2"), column(details, "detailstatus"));
        // The failing file has a failnum of 1, and its single failure row links to that detail and
        // names "owner" in its message.
        assertEquals(1, details.get(1).getInt("failnum"));
        DynamicObject[] failRecords = failService.query("failresult",
                new QFilter("execrecorddetail", "=", details.get(1).getPkValue()).toArray());
        assertEquals(1, failRecords.length);
        assertTrue(failRecords[0].getString("failresult"), failRecords[0].getString("failresult").contains("owner"));
        // The app from file 2 stays stored, while nothing from the failing bizobj file or from the
        // later prop file is stored.
        assertEquals(1, rows("hrbm_app", "number").length);
        assertEquals(0, rows("hrbm_bizobj", "number").length);
        assertEquals(0, rows("hrbm_prop", "number").length);
    }

    @Test
    public void emptyOrMalformedFilesFail() throws Exception {
        // These are two separate runs on the same record, and each one adds a failed detail row
        // and a failure row.
        assertFalse(run("unreadable", "1_HDTC_hrbm_cloud.json"));
        assertFalse(run("unreadable", "2_HDTC_hrbm_app.json"));

        DynamicObjectCollection details = record.getDynamicObjectCollection("entryentity");
        assertEquals(Arrays.asList("2", "2"), column(details, "detailstatus"));
        assertEquals(2, fails.size());
        assertEquals("1_HDTC_hrbm_cloud.json is empty!", fails.get(0).getString("failresult"));
        // The failure row of the second run points at its detail id, which is already set on the
        // record in memory even though the record has not been saved.
        assertEquals(details.get(1).getLong("id"), fails.get(1).getLong("execrecorddetail"));
    }

    @Test
    public void operationThatThrowsIsReportedAsAFailure() {
        DynamicObject app = BusinessDataServiceHelper.newDynamicObject("hrbm_app");
        // An unknown operation name does not throw out of executeOperate; the result map holds the
        // error under the empty-string key, and that text contains the operation name.
        Map<String, String> result = new BizModelImportHandlerChain(record, fails)
                .executeOperate("nosuchop", "hrbm_app", Arrays.asList(app));
        assertTrue(result.toString(), String.valueOf(result.get("")).contains("nosuchop"));
    }

    @Test
    public void rerunSkipsFilesAlreadyImported() throws Exception {
        // The first run imports the app; then its number is changed and saved by hand.
        assertTrue(run("full", "2_HDTC_hrbm_app.json"));
        DynamicObject app = rows("hrbm_app", "number")[0];
        app.set("number", "changed_after_import");
        BusinessDataServiceHelper.save(app);

        // The second run uses the same record, which already holds a successful detail for this
        // file. The file is skipped, so the manual change survives and no second detail row is
        // added.
        assertTrue(run("full", "2_HDTC_hrbm_app.json"));

        assertEquals("changed_after_import", rows("hrbm_app", "number")[0].getString("number"));
        assertEquals(1, record.getDynamicObjectCollection("entryentity").size());
    }
}
