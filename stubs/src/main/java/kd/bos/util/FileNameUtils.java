// Stand-in for the host's file-name helper: builds the storage path of an attachment file.
package kd.bos.util;

public class FileNameUtils {
    private FileNameUtils() {
    }

    /**
     * The path "/tenant/account/attachment/pk/fileName" under which an attachment file is stored; a
     * leading slash of the file name is not doubled. Fails when a part is missing.
     */
    public static String getAttachmentFileName(String tenantId, String accountId, Object pk, String fileName) {
        if (isBlank(tenantId) || isBlank(accountId) || pk == null || isBlank(String.valueOf(pk)) || isBlank(fileName)) {
            throw new IllegalArgumentException("Attachment path needs tenant, account, pk and file name: tenant=" + tenantId
                    + ", account=" + accountId + ", pk=" + pk + ", fileName=" + fileName);
        }
        String name = fileName.startsWith("/") ? fileName.substring(1) : fileName;
        if (isBlank(name)) {
            throw new IllegalArgumentException("Attachment path needs a file name, got '" + fileName + "'");
        }
        return "/" + tenantId + "/" + accountId + "/attachment/" + pk + "/" + name;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
