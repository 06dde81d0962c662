/*
 * Records an uploaded data-fix file under a scene and batch number, then serves it back as
 * attachment metadata or as a temporary download URL. uploadFileBySceneIdAndBatchNumber saves an
 * hrbm_dffiletmp record first, because the record's generated id is needed both in the storage
 * path and as the attachment owner key. It then copies the file into attachment storage and binds
 * it to that record. The two read methods reverse the link: batch number to temp record, then
 * record id to the bos_attachment row whose finterid equals it.
 */
package kd.hdtc.hrbm.business.domain.datafix.impl;

import com.google.common.base.Joiner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttDto;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.hdtc.hrbm.business.common.ServiceFactory;
import kd.hdtc.hrbm.business.domain.datafix.IDFFileTmpDomainService;
import kd.hdtc.hrbm.business.domain.datafix.entity.IDFFileTmpEntityService;
import kd.hdtc.hrbm.business.domain.datafix.entity.IDFTaskEntityService;
import kd.hdtc.hrdbs.business.entity.CommonEntityServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.exception.HDTCBizException;
import kd.hdtc.hrdbs.common.util.StringUtils;
import kd.hdtc.hrdbs.common.util.ThrowableUtils;

/**
 * @ClassName DFFileTmpDomainServiceImpl
 * @Description 文件上传领域接口实现
 */
public class DFFileTmpDomainServiceImpl implements IDFFileTmpDomainService {

    private static final Log LOG = LogFactory.getLog(DFFileTmpDomainServiceImpl.class);

    /**
     * 临时文件存储实体service
     */
    private final IDFFileTmpEntityService dFFileTmpEntityService = ServiceFactory.getService(IDFFileTmpEntityService.class);

    /**
     * 任务service
     */
    private IDFTaskEntityService taskEntityService = ServiceFactory.getService(IDFTaskEntityService.class);


    /**
     * Does nothing, rather than throwing, when sceneId is zero or either string is empty. A second
     * call with the same batch and scene finds the existing record and returns early, so the file
     * is stored at most once per pair.
     */
    @Override
    public void uploadFileBySceneIdAndBatchNumber(long sceneId, String batchNumber, String fileUrl) {
        LOG.info("DFFileTmpDomainServiceImpl uploadFileByBatchNumber start sceneId:{}, batchNumber:{},fileUrl:{}", sceneId, batchNumber, fileUrl);
        if (sceneId == 0 || StringUtils.isEmpty(batchNumber) || StringUtils.isEmpty(fileUrl)) {
            return;
        }
        QFilter filter = new QFilter("batchnumber", "=", batchNumber);
        filter.and(new QFilter("scene", "=", sceneId));
        // Counts records matching both batchnumber and scene. Any match, even one whose file was
        // never bound, stops the upload.
        int count = dFFileTmpEntityService.count(new QFilter[]{filter});
        if (count > 0) {
            LOG.info("DFFileTmpDomainServiceImpl uploadFileByBatchNumber has data batchNumber:{},fileUrl:{}", batchNumber, fileUrl);
            return;
        }
        DynamicObject fileTmpDyn = dFFileTmpEntityService.generateEmptyDynamicObject();
        fileTmpDyn.set("batchnumber", batchNumber);
        fileTmpDyn.set("scene_id", sceneId);
        // The save must come before the upload because the id read on the next line only exists
        // after the record is persisted.
        dFFileTmpEntityService.save(fileTmpDyn);
        long pk = fileTmpDyn.getLong("id");
        // The returned storage path is what the binding step attaches to the record with this pk.
        String path = uploadToRemote(fileUrl, pk);
        doSaveBindingBizEntityData(path, String.valueOf(pk));
    }

    /**
     * Returns the bos_attachment row, loaded with only ffileid and fattachmentname, or null when
     * either the temp record or the attachment is missing. The null cases differ only in which log
     * line is written.
     */
    @Override
    public DynamicObject getFileInfoByByBatchNumber(String batchNumber) {
        DynamicObject fileDynamicObject = dFFileTmpEntityService.getByBatchNumber(batchNumber);
        if (fileDynamicObject == null) {
            LOG.info("DFFileTmpDomainServiceImpl getFileByBySceneIdAndBatchNumber can not find file data batchNumber:{}", batchNumber);
            return null;
        }
        String fInterId = fileDynamicObject.getString("id");
        IBaseEntityService entityService = CommonEntityServiceFactory.getEntityService("bos_attachment");
        DynamicObject attachment = entityService.queryOne(Joiner.on(",").join(new String[]{"ffileid", "fattachmentname"}), new QFilter[]{new QFilter("finterid", "=", fInterId)});
        if (attachment == null) {
            LOG.info("DFFileTmpDomainServiceImpl getFileByBySceneIdAndBatchNumber can not find bos_attachment data batchNumber:{}", batchNumber);
        }
        return attachment;
    }

    /**
     * Follows the same lookup as getFileInfoByByBatchNumber, then reads the stored file and stages
     * it in the temp file cache. It returns the cache URL, or null at any missing step, including
     * an empty ffileid.
     */
    @Override
    public String getFileUrlByByBatchNumber(String batchNumber) {
        DynamicObject fileDynamicObject = dFFileTmpEntityService.getByBatchNumber(batchNumber);
        if (fileDynamicObject == null) {
            LOG.info("DFFileTmpDomainServiceImpl getFileByBySceneIdAndBatchNumber can not find file data batchNumber:{}", batchNumber);
            return null;
        }
        String fInterId = fileDynamicObject.getString("id");
        IBaseEntityService entityService = CommonEntityServiceFactory.getEntityService("bos_attachment");
        DynamicObject attachment = entityService.queryOne(Joiner.on(",").join(new String[]{"ffileid", "fattachmentname"}), new QFilter[]{new QFilter("finterid", "=", fInterId)});
        if (attachment == null) {
            LOG.info("DFFileTmpDomainServiceImpl getFileByBySceneIdAndBatchNumber can not find bos_attachment data batchNumber:{}", batchNumber);
            return null;
        }
        String url = attachment.getString("ffileid");
        if (StringUtils.isEmpty(url)) {
            LOG.info("DFFileTmpDomainServiceImpl getFileByBySceneIdAndBatchNumber bos_attachment data ffileid is null ");
            return null;
        }
        // Loads the attachment's resource path and file name by its primary key, so the stream is
        // opened from the stored copy and not from the original upload URL.
        AttachmentDto attachmentDto = AttachmentServiceHelper.getAttachmentInfoByAttPk(attachment.get("id"));
        FileService fs = FileServiceFactory.getAttachmentFileService();
        InputStream inputStream = fs.getInputStream(attachmentDto.getResourcePath());
        TempFileCache tfc = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // The stream is handed to the temp file cache together with the attachment's original file
        // name.
        return tfc.saveAsUrl(attachmentDto.getFilename(), inputStream, 60);
    }


    /**
     * 上传文件到Bos中
     *
     * @param url 容器地址
     * @param pk  文件id
     * @return 文件地址
     */
    private String uploadToRemote(String url, Object pk) {
        // Reads the source through the attachment file service, so fileUrl must be a path that
        // service can open. Tenant and account come from the current RequestContext, so a request
        // context is required.
        FileService fs = FileServiceFactory.getAttachmentFileService();
        InputStream inputStream = fs.getInputStream(url);
        RequestContext requestContext = RequestContext.get();
        String fileName = getFileName(url);
        // The target path combines tenant, account, record pk and file name, so files of different
        // records never share a path even when their names match.
        String pathParam = FileNameUtils.getAttachmentFileName(requestContext.getTenantId(), requestContext.getAccountId(), pk, fileName);
        FileItem item = new FileItem(fileName, pathParam, inputStream);
        // Asks the file service to store a new file rather than fail or overwrite when the path
        // already exists; the returned path reflects what was actually stored.
        item.setCreateNewFileWhenExists(true);
        return fs.upload(item);
    }

    /**
     * 文件名称
     */
    private String getFileName(String url) {
        // Keeps everything after the last slash: "dir/sub/a.xlsx" and "/a.xlsx" give "a.xlsx". A
        // value with no slash is returned unchanged.
        if (StringUtils.isNotEmpty(url) && url.indexOf("/") >= 0) {
            return url.substring(url.lastIndexOf("/") + 1);
        }
        return url;
    }

    /**
     * 绑定
     *
     * @param path 路径
     * @param pk   文件id
     */
    private void doSaveBindingBizEntityData(String path, String pk) {
        FileServiceFactory.getAttachmentFileService();
        // Builds a single-entry list for the attachment panel key "attachmentpanelap". The entry
        // pk ties the stored path to the temp record.
        List<AttDto> attDtoList = new ArrayList<>(10);
        AttDto attDto = new AttDto();
        attDto.setPath(path);
        attDto.setAttKey("attachmentpanelap");
        attDto.setSize(10000L);
        attDto.setEntryPkId(pk);
        attDtoList.add(attDto);
        Map<String, Object> bindingParam;
        try {
            // Binds under the form hrbm_dffiletmp with the record pk as owner. This is the link
            // that the finterid lookups in the read methods rely on.
            bindingParam = AttachmentServiceHelper.genBindingParam("hrbm_dffiletmp", pk, attDtoList);
            AttachmentServiceHelper.bindingAttachment(bindingParam);
        } catch (Exception ex) {
            // Any failure while building or applying the binding is rethrown as HDTCBizException
            // carrying the full stack text. The temp record saved earlier stays in place.
            throw new HDTCBizException(ThrowableUtils.toString(ex));
        }
    }

}
