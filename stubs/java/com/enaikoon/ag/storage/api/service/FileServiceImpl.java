// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.api.service;

import com.enaikoon.ag.storage.api.entity.Column;
import com.enaikoon.ag.storage.api.entity.NamedInputStream;
import com.enaikoon.ag.storage.api.entity.Table;
import com.enaikoon.ag.storage.api.store.FileStore;
import com.enaikoon.ag.storage.api.store.TableStore;
import com.enaikoon.ag.storage.couch.base.DocumentStoreBase;
import com.enaikoon.ag.storage.couch.model.attachment.Attachment;
import com.enaikoon.ag.storage.couch.util.PathUtils;
import com.enaikoon.ag.storage.couch.utils.ImageResizer;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Files of entries over the stores of one database. A file field holds a list of file infos
 * ({@code id}, {@code filename}, {@code size}, {@code timestamp}, {@code uploadedBy}); a new file
 * comes in as such a map with its content under "file" and is stored by {@link #saveFiles}.
 */
public class FileServiceImpl implements FileService {
    private final FileStore fileStore;
    private final TableStore tableStore;
    private final DocumentStoreBase documentStore;
    private final ImageResizer imageResizer;

    public FileServiceImpl(FileStore fileStore, TableStore tableStore, DocumentStoreBase documentStore, ImageResizer imageResizer) {
        this.fileStore = fileStore;
        this.tableStore = tableStore;
        this.documentStore = documentStore;
        this.imageResizer = imageResizer;
    }

    @Override
    public NamedInputStream getFileById(String entryId, String fileId) {
        InputStream content = fileStore.getFile(entryId, fileId);
        return content == null ? null : new NamedInputStream(fileName(entryId, fileId), content);
    }

    /** The file name that the entry's file info gives the file, else the file id. */
    private String fileName(String entryId, String fileId) {
        Map<String, Object> entry = documentStore.getEntry(entryId);
        if (entry != null) {
            for (Object value : entry.values()) {
                if (!(value instanceof List)) continue;
                for (Object item : (List<?>) value) {
                    if (item instanceof Map && fileId.equals(((Map<?, ?>) item).get("id")) && ((Map<?, ?>) item).get("filename") != null) {
                        return ((Map<?, ?>) item).get("filename").toString();
                    }
                }
            }
        }
        return fileId;
    }

    /**
     * Stores every new file of the values (a map with an {@link Attachment} under "file") as a file
     * of the entry, pictures scaled to their column's "maxWidth"/"maxHeight" settings, and returns
     * the values with each new file replaced by its file info.
     */
    public Map<String, Object> saveFiles(String entryId, String tableId, Map<String, Object> values) throws IOException {
        Table table = tableStore.getTableById(tableId);
        Map<String, Object> result = new HashMap<>(values);
        for (Map.Entry<String, Object> field : values.entrySet()) {
            if (!(field.getValue() instanceof List)) continue;
            List<Object> files = new ArrayList<>();
            for (Object item : (List<?>) field.getValue()) {
                if (item instanceof Map && ((Map<?, ?>) item).get("file") instanceof Attachment) {
                    files.add(saveFile(entryId, table == null ? null : table.getColumnByFieldName(field.getKey()), (Map<String, Object>) item));
                } else {
                    files.add(item);
                }
            }
            result.put(field.getKey(), files);
        }
        return result;
    }

    private Map<String, Object> saveFile(String entryId, Column column, Map<String, Object> file) throws IOException {
        Map<String, Object> info = new HashMap<>(file);
        Attachment attachment = (Attachment) info.remove("file");
        String fileName = info.get("filename") == null ? "" : info.get("filename").toString();
        byte[] content;
        try (InputStream in = attachment.openStream()) {
            content = IOUtils.toByteArray(in);
        }
        Object maxWidth = column == null ? null : column.getSettings().get("maxWidth");
        Object maxHeight = column == null ? null : column.getSettings().get("maxHeight");
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        if (maxWidth instanceof Number && maxHeight instanceof Number && contentType != null && contentType.startsWith("image/")) {
            content = IOUtils.toByteArray(imageResizer.resize(new ByteArrayInputStream(content), PathUtils.getExtension(fileName),
                    ((Number) maxWidth).intValue(), ((Number) maxHeight).intValue()));
        }
        String id = UUID.randomUUID().toString();
        fileStore.saveFile(entryId, id, contentType == null ? "application/octet-stream" : contentType, new ByteArrayInputStream(content));
        info.put("id", id);
        info.put("size", (long) content.length);
        info.put("timestamp", System.currentTimeMillis());
        return info;
    }
}
