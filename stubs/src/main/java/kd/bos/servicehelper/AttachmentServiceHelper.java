// Stand-in for the host's attachment helper: binds files of the attachment file service to records as bos_attachment rows in the store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {
    private static final String ATTACHMENT = "bos_attachment";
    private static final String FIELDS = "fbilltype,finterid,fattachmentpanel,fentrypkid,ffileid,fattachmentname,fattachmentsize,fcreatetime";

    private AttachmentServiceHelper() {
    }

    /**
     * The parameter for {@link #bindingAttachment(Map)}: the form, the owner record's pk and one map per
     * file (path, attKey, size, entryPkId, name).
     */
    public static Map<String, Object> genBindingParam(String formId, Object pk, List<AttDto> attDtos) {
        if (formId == null || formId.isEmpty()) {
            throw new KDBizException("Attachment binding needs a form id");
        }
        if (pk == null || String.valueOf(pk).isEmpty()) {
            throw new KDBizException("Attachment binding on form '" + formId + "' needs the record's pk");
        }
        if (attDtos == null || attDtos.isEmpty()) {
            throw new KDBizException("Attachment binding on form '" + formId + "' has no files");
        }
        List<Map<String, Object>> attachments = new ArrayList<>(attDtos.size());
        for (AttDto dto : attDtos) {
            Map<String, Object> att = new HashMap<>();
            att.put("path", dto.getPath());
            att.put("attKey", dto.getAttKey());
            att.put("size", dto.getSize());
            att.put("entryPkId", dto.getEntryPkId());
            att.put("name", dto.getName());
            attachments.add(att);
        }
        Map<String, Object> param = new HashMap<>();
        param.put("formId", formId);
        param.put("pkId", String.valueOf(pk));
        param.put("attachments", attachments);
        return param;
    }

    /**
     * Writes one bos_attachment row per file of the parameter. The form must have metadata and every
     * file must be stored in the attachment file service; otherwise nothing is written.
     */
    @SuppressWarnings("unchecked")
    public static void bindingAttachment(Map<String, Object> bindingParam) {
        String formId = (String) bindingParam.get("formId");
        String pkId = (String) bindingParam.get("pkId");
        List<Map<String, Object>> attachments = (List<Map<String, Object>>) bindingParam.get("attachments");
        if (formId == null || pkId == null || attachments == null) {
            throw new KDBizException("Attachment binding parameter lacks formId, pkId or attachments: " + bindingParam);
        }
        EntityMetadataCache.getSchema(formId);
        FileService fs = FileServiceFactory.getAttachmentFileService();
        List<DynamicObject> rows = new ArrayList<>(attachments.size());
        for (Map<String, Object> att : attachments) {
            String path = (String) att.get("path");
            if (path == null || !fs.exists(path)) {
                throw new KDBizException("Attachment file '" + path + "' is not stored in the attachment file service");
            }
            String name = (String) att.get("name");
            if (name == null || name.isEmpty()) {
                name = path.substring(path.lastIndexOf('/') + 1);
            }
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ATTACHMENT);
            row.set("fbilltype", formId);
            row.set("finterid", pkId);
            row.set("fattachmentpanel", att.get("attKey"));
            row.set("fentrypkid", att.get("entryPkId"));
            row.set("ffileid", path);
            row.set("fattachmentname", name);
            Object size = att.get("size");
            row.set("fattachmentsize", size == null ? 0L : ((Number) size).longValue());
            row.set("fcreatetime", new Date());
            rows.add(row);
        }
        BusinessDataServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /** The attachment row with this pk, or null when there is none. */
    public static AttachmentDto getAttachmentInfoByAttPk(Object attPk) {
        if (attPk == null) {
            return null;
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(ATTACHMENT, FIELDS, new QFilter[] {new QFilter("id", "=", attPk)});
        if (rows.length == 0) {
            return null;
        }
        DynamicObject row = rows[0];
        AttachmentDto dto = new AttachmentDto();
        dto.setAttPkId(row.getPkValue());
        dto.setFormId(row.getString("fbilltype"));
        dto.setInterId(row.getString("finterid"));
        dto.setAttKey(row.getString("fattachmentpanel"));
        dto.setResourcePath(row.getString("ffileid"));
        dto.setFilename(row.getString("fattachmentname"));
        dto.setSize(row.getLong("fattachmentsize"));
        return dto;
    }
}
