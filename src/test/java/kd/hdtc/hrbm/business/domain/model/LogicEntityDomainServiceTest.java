/*
 * Tests ILogicEntityDomainService on seeded data: two apps, hom and hsas, with business object
 * bizA under hom and bizB under hsas, a platform template entity, and an enabled template mapping
 * that points at that template. Each test then adds logic entities through logicEntity, which
 * links every one of them to that mapping. The tests cover building and saving an entity, the
 * finders, number generation and checks, the next index, duplicate-name checks, app lookup, the
 * picker filter and export-column merging.
 */
package kd.hdtc.hrbm.business.domain.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hr.hies.business.export.ExportHeaderWriterFormat;

/**
 * Logic-entity operations of ILogicEntityDomainService, on logic entities seeded per test.
 */
public class LogicEntityDomainServiceTest {

    /**
     * The service is looked up once per test instance; the long fields below hold primary keys
     * that seed assigns again before each test.
     */
    private final ILogicEntityDomainService service = ServiceFactory.getService(ILogicEntityDomainService.class);

    private long appHom;
    private long appHsas;
    private long bizObjA;
    private long bizObjB;
    private long mappingHom;

    @Before
    public void seed() {
        // Empties the store before seeding, so every test starts from the same five rows.
        BusinessDataServiceHelper.clearAll();
        appHom = save("hrbm_app", "number", "hom");
        appHsas = save("hrbm_app", "number", "hsas");
        bizObjA = save("hrbm_bizobj", "number", "bizA", "app_id", appHom);
        bizObjB = save("hrbm_bizobj", "number", "bizB", "app_id", appHsas);
        // The template is stored as a bos_entityobject with a string id equal to its number, so
        // that template_id references to "hom_peronbrdinfoconf" resolve.
        DynamicObject template = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        template.set("id", "hom_peronbrdinfoconf");
        template.set("number", "hom_peronbrdinfoconf");
        BusinessDataServiceHelper.save(template);
        // The mapping is enabled ("1") and points at the template above, and every logic entity
        // built in these tests references it.
        mappingHom = save("hrbm_tempmapping", "number", "1060_S", "template_id", "hom_peronbrdinfoconf", "enable", "1");
    }

    /**
     * Takes alternating field names and values: "number", "hom" sets number to hom. An odd count
     * of arguments throws on the missing value. The saved primary key is cast to Long.
     */
    private static long save(String entity, Object... keyValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
        return (Long) BusinessDataServiceHelper.save(obj);
    }

    /**
     * pid 0 stands for a root entity, and enable "1" or "0" makes an entity valid or disabled for
     * the getValid finder.
     */
    private long logicEntity(String number, String name, long bizObj, long pid, int index, String enable) {
        return save("hrbm_logicentity", "number", number, "name", name, "bizobj_id", bizObj, "pid_id", pid,
                "index", index, "enable", enable, "template_id", mappingHom);
    }

    private static List<String> numbers(DynamicObject[] logicEntities) {
        return Arrays.stream(logicEntities).map(le -> le.getString("number")).collect(Collectors.toList());
    }

    @Test
    public void builtLogicEntityIsSavedAndReadBackWholeForTheCaseRules() {
        // An existing entity with index 4 in bizA makes the built one get index 5, one above the
        // highest.
        logicEntity("isvdemo_hom_0001", "Existing", bizObjA, 0L, 4, "1");
        // structLogicEntityAndRel only builds the object; it is saved below, after the template
        // and a property row are added.
        DynamicObject built = service.structLogicEntityAndRel("Onboarding", "isvdemo_hom_0002",
                EntityMetadataCache.getDataEntityType("hom_peronbrdinfoconf"), String.valueOf(bizObjA));
        assertEquals(5, built.getInt("index"));
        built.set("template_id", mappingHom);
        built.getDynamicObjectCollection("entryentity").addNew().set("epropkey", "isvdemo_field1");
        service.saveLogicEntity(built);

        // On read-back, extmetanum equals the template's number and cusstatus defaults to "1".
        DynamicObject read = service.getLogicEntityInfoById(built.getPkValue());
        assertEquals("isvdemo_hom_0002", read.getString("number"));
        assertEquals("bizA", read.getString("bizobj.number"));
        assertEquals("hom_peronbrdinfoconf", read.getString("template.template.id"));
        assertEquals("hom_peronbrdinfoconf", read.getString("extmetanum"));
        assertEquals("1", read.getString("cusstatus"));
        assertEquals("isvdemo_field1", read.getDynamicObjectCollection("entryentity").get(0).getString("epropkey"));
        assertNotNull(read.getDate("createtime"));

        // Saving the read-back object counts as an update: the single property row is not
        // duplicated, and modifytime gets set.
        read.set("cusstatus", "0");
        service.saveLogicEntity(read);
        // The id is passed as a String here, and the same entity is still found.
        DynamicObject again = service.getLogicEntityInfoById(String.valueOf(built.getPkValue()));
        assertEquals("0", again.getString("cusstatus"));
        assertEquals(1, again.getDynamicObjectCollection("entryentity").size());
        assertNotNull(again.getDate("modifytime"));
        // An unknown id and a null id both give null rather than throwing.
        assertNull(service.getLogicEntityInfoById(123456789L));
        assertNull(service.getLogicEntityInfoById(null));
    }

    @Test
    public void findersSelectByBusinessObjectParentIdNumberTemplateAndApp() {
        // le_root and le_child are in bizA, with le_child under le_root, and le_other is a
        // disabled root in bizB.
        long root = logicEntity("le_root", "Root", bizObjA, 0L, 2, "1");
        long child = logicEntity("le_child", "Child", bizObjA, root, 1, "1");
        long other = logicEntity("le_other", "Other", bizObjB, 0L, 1, "0");

        // le_child comes back before le_root, matching its lower index of 1.
        assertEquals(Arrays.asList("le_child", "le_root"), numbers(service.getLogicEntityByBizObjId(Collections.singleton(bizObjA))));
        assertEquals(3, service.getLogicEntityByBizObjIdSet(new HashSet<>(Arrays.asList(bizObjA, bizObjB))).size());
        // An empty id set gives an empty array.
        assertEquals(0, service.getLogicEntityByBizObjId(Collections.emptySet()).length);
        assertEquals(Collections.singletonList("le_root"), numbers(service.getRootLogicEntityByBizObjId(bizObjA)));
        assertEquals(Collections.singletonList("le_child"), numbers(service.getLogicEntityBySubLogicEntity(bizObjA, root)));
        // A null parent selects the root entities of the business object.
        assertEquals(Collections.singletonList("le_root"), numbers(service.getLogicEntityBySubLogicEntity(bizObjA, null)));
        // The result is sorted before comparing because this finder's order is not asserted.
        assertEquals(Arrays.asList("le_child", "le_other"),
                numbers(service.getLogicEntityInfoByIdList(Arrays.asList(child, other))).stream().sorted().collect(Collectors.toList()));
        assertEquals(Collections.singletonList("le_other"), numbers(service.getLogicEntityInfoByNumber("le_other")));
        // All three entities share mappingHom, disabled one included.
        assertEquals(3, service.getLogicEntityByTemplateId(Collections.singletonList(mappingHom)).length);
        // Looking up by app goes through the business object: hsas owns bizB, which holds only
        // le_other.
        assertEquals(Collections.singletonList("le_other"), numbers(service.getLogicEntityByAppId(Collections.singletonList(appHsas))));

        assertNotNull(service.getValidLogicEntityInfoById(root));
        // The disabled le_other is not returned by the valid-only finder.
        assertNull(service.getValidLogicEntityInfoById(other));
    }

    @Test
    public void numbersAreTheIsvAndTemplateAppPrefixWithTheNextFreeSequence() {
        // Numbers 0001 and 0007 are taken, and "isvdemo_hom_x" has no numeric suffix.
        logicEntity("isvdemo_hom_0001", "One", bizObjA, 0L, 1, "1");
        logicEntity("isvdemo_hom_0007", "Seven", bizObjA, 0L, 2, "1");
        logicEntity("isvdemo_hom_x", "Not numbered", bizObjA, 0L, 3, "1");

        // The prefix is the ISV plus the mapped template's app, "isvdemo_hom_". Sequence 3 is
        // free, so it gives 0003; 7 is taken, so it moves on to 0008. With no template the prefix
        // is just "isvdemo_".
        assertEquals("isvdemo_hom_0003", service.getLogicEntityNumber(mappingHom, "Three", 3L));
        assertEquals("isvdemo_hom_0008", service.getLogicEntityNumber(mappingHom, "Seven again", 7L));
        assertEquals("isvdemo_0001", service.getLogicEntityNumber(null, "No template", null));
        assertEquals("isvdemo_hom_ext01", service.applyMaxIndex("isvdemo_hom_", "2", "ext"));

        // A number is accepted only if it has the given prefix and is not already used: 0002
        // passes, 0007 is taken, "other_" has the wrong prefix, and the template's own number is
        // rejected.
        assertTrue(service.checkNumberIsEnable("isvdemo_hom_0002", "isvdemo_hom_"));
        assertFalse(service.checkNumberIsEnable("isvdemo_hom_0007", "isvdemo_hom_"));
        assertFalse(service.checkNumberIsEnable("other_0002", "isvdemo_hom_"));
        assertFalse(service.checkNumberIsEnable("hom_peronbrdinfoconf", "hom_"));
    }

    @Test
    public void indexDuplicateNameAppAndPickerFilterFollowTheBusinessObject() {
        long root = logicEntity("le_root", "Root", bizObjA, 0L, 3, "1");
        logicEntity("le_child", "Child", bizObjA, root, 1, "1");
        // The relation ties le_root to the template metadata number, which the picker filter below
        // then excludes.
        save("hrbm_logicentityrel", "metadatanum", "hom_peronbrdinfoconf", "logicentity_id", root);

        // The next index is the highest in the business object plus one, so 3 gives 4; a business
        // object with no entities gives 1.
        assertEquals(Integer.valueOf(4), service.getLogicEntityIndex(bizObjA));
        assertEquals(Integer.valueOf(1), service.getLogicEntityIndex(bizObjB));

        // The name is checked among siblings: "Child" exists under root but not at root level.
        assertTrue(service.existsLogicEntityByPidAndName(root, "Child", bizObjA, null));
        assertFalse(service.existsLogicEntityByPidAndName(0L, "Child", bizObjA, null));
        // A null parent means root level, and the fourth argument leaves that id out: "Root" is
        // not a duplicate of itself, but it is one when id 99 is being checked.
        assertFalse(service.existsLogicEntityByPidAndName(null, "Root", bizObjA, root));
        assertTrue(service.existsLogicEntityByPidAndName(null, "Root", bizObjA, 99L));

        // Gives the number of the business object's app, "hom", and an empty string when there is
        // no business object.
        assertEquals("hom", service.getLogicEntityAppId(bizObjA, "Root", null));
        assertEquals("", service.getLogicEntityAppId(null, "Root", null));
        // the app id a logic entity reports finds it again
        assertEquals(Arrays.asList("le_root", "le_child"), numbers(service.getLogicEntityByAppId(
                Collections.singletonList(service.getLogicEntityAppId(bizObjA, "Root", null)))));

        // For bizA the filter is a single "not in" over the numbers of its logic entities and
        // their related metadata numbers; bizB has neither, so its list is empty.
        List<QFilter> filters = service.getAddEntityMetadataF7QFilter(bizObjA);
        assertEquals(1, filters.size());
        assertEquals("not in", filters.get(0).getCP());
        Set<?> excluded = new HashSet<>((Collection<?>) filters.get(0).getValue());
        assertEquals(new HashSet<>(Arrays.asList("le_root", "le_child", "hom_peronbrdinfoconf")), excluded);
        assertTrue(service.getAddEntityMetadataF7QFilter(bizObjB).isEmpty());

        // handleCustomColumn adds custom keys that head lacks and keeps head's own label where a
        // key is already present.
        Map<String, String> head = new LinkedHashMap<>();
        head.put("number", "Number");
        Map<String, String> custom = new LinkedHashMap<>();
        custom.put("number", "Custom number");
        custom.put("isvdemo_f1", "Field 1");
        service.handleCustomColumn(new ExportHeaderWriterFormat(), head, custom);
        assertEquals(Arrays.asList("number", "isvdemo_f1"), new ArrayList<>(head.keySet()));
        assertEquals("Number", head.get("number"));
    }
}
