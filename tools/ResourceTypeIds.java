/*
 * Build step, run after Debian's aapt: moves every resource type of the app down by one id so the
 * resource APK matches R.java (color = 0x7f01..., drawable = 0x7f02..., and so on). aapt always
 * gives type 1 to "attr", so res/values/public.xml pins each resource one type higher and this
 * step drops the empty attr type and renumbers the rest, in resources.arsc and in every
 * reference that the compiled XML files hold.
 *
 * Usage: java tools/ResourceTypeIds.java in.apk out.apk
 */
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ResourceTypeIds {
    private static final int APP_PACKAGE = 0x7f;

    public static void main(String[] args) throws Exception {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                if (e.getName().equals("resources.arsc")) data = fixTable(data);
                else if (e.getName().endsWith(".xml")) fixXml(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN));
                ZipEntry copy = new ZipEntry(e.getName());
                copy.setMethod(e.getMethod());
                if (e.getMethod() == ZipEntry.STORED) {
                    CRC32 crc = new CRC32();
                    crc.update(data);
                    copy.setSize(data.length);
                    copy.setCrc(crc.getValue());
                }
                out.putNextEntry(copy);
                out.write(data);
                out.closeEntry();
            }
        }
    }

    private static int fixId(int id) {
        return (id >>> 24) == APP_PACKAGE ? id - 0x10000 : id;
    }

    /** Fixes the Res_value at pos when it refers to an app resource. */
    private static void fixValue(ByteBuffer b, int pos) {
        int type = b.get(pos + 3) & 0xff;
        if (type == 0x01 || type == 0x02 || type == 0x07 || type == 0x08) b.putInt(pos + 4, fixId(b.getInt(pos + 4)));
    }

    private static byte[] fixTable(byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int tableHeader = b.getShort(2) & 0xffff;
        int pos = tableHeader;
        out.write(data, 0, tableHeader);
        int removed = 0;
        while (pos < data.length) {
            int type = b.getShort(pos) & 0xffff, size = b.getInt(pos + 4);
            if (type != 0x0200) { out.write(data, pos, size); pos += size; continue; }
            ByteArrayOutputStream pkg = new ByteArrayOutputStream();
            int header = b.getShort(pos + 2) & 0xffff;
            int typeStrings = b.getInt(pos + 268);
            int keyStrings = b.getInt(pos + 276);
            pkg.write(data, pos, typeStrings);
            // Type string pool without its first string ("attr").
            int pool = pos + typeStrings;
            int poolHeader = b.getShort(pool + 2) & 0xffff, poolSize = b.getInt(pool + 4);
            int count = b.getInt(pool + 8), stringsStart = b.getInt(pool + 20);
            ByteBuffer newPool = ByteBuffer.allocate(poolSize - 4).order(ByteOrder.LITTLE_ENDIAN);
            newPool.put(data, pool, poolHeader);
            newPool.putInt(4, poolSize - 4).putInt(8, count - 1).putInt(20, stringsStart - 4);
            newPool.position(poolHeader);
            newPool.put(data, pool + poolHeader + 4, poolSize - poolHeader - 4);
            pkg.write(newPool.array(), 0, newPool.capacity());
            int chunk = pos + keyStrings;
            pkg.write(data, pool + poolSize, chunk - pool - poolSize);
            int dropped = 4;
            while (chunk < pos + size) {
                int ctype = b.getShort(chunk) & 0xffff, csize = b.getInt(chunk + 4);
                if (ctype == 0x0202 || ctype == 0x0201) {
                    int id = b.get(chunk + 8) & 0xff;
                    if (id == 1) { dropped += csize; chunk += csize; continue; }
                    b.put(chunk + 8, (byte) (id - 1));
                    if (ctype == 0x0201) fixEntries(b, chunk);
                }
                pkg.write(data, chunk, csize);
                chunk += csize;
            }
            byte[] p = pkg.toByteArray();
            ByteBuffer pb = ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
            pb.putInt(4, size - dropped);
            pb.putInt(272, Math.max(0, pb.getInt(272) - 1));
            pb.putInt(276, keyStrings - 4);
            out.write(p, 0, p.length);
            removed += dropped;
            pos += size;
        }
        byte[] result = out.toByteArray();
        ByteBuffer.wrap(result).order(ByteOrder.LITTLE_ENDIAN).putInt(4, data.length - removed);
        return result;
    }

    private static void fixEntries(ByteBuffer b, int chunk) {
        int header = b.getShort(chunk + 2) & 0xffff;
        int entryCount = b.getInt(chunk + 12), entriesStart = b.getInt(chunk + 16);
        for (int i = 0; i < entryCount; i++) {
            int offset = b.getInt(chunk + header + 4 * i);
            if (offset == -1) continue;
            int entry = chunk + entriesStart + offset;
            int entrySize = b.getShort(entry) & 0xffff, flags = b.getShort(entry + 2) & 0xffff;
            if ((flags & 0x0001) == 0) { fixValue(b, entry + entrySize); continue; }
            b.putInt(entry + 8, fixId(b.getInt(entry + 8)));
            int maps = b.getInt(entry + 12);
            for (int m = 0, map = entry + entrySize; m < maps; m++, map += 12) {
                b.putInt(map, fixId(b.getInt(map)));
                fixValue(b, map + 4);
            }
        }
    }

    private static void fixXml(ByteBuffer b) {
        if (b.limit() < 8 || b.getShort(0) != 0x0003) return;
        for (int chunk = b.getShort(2) & 0xffff; chunk < b.limit(); chunk += b.getInt(chunk + 4)) {
            int type = b.getShort(chunk) & 0xffff, header = b.getShort(chunk + 2) & 0xffff;
            if (type == 0x0180) {
                for (int p = chunk + header; p < chunk + b.getInt(chunk + 4); p += 4) b.putInt(p, fixId(b.getInt(p)));
            } else if (type == 0x0102) {
                int ext = chunk + header;
                int start = b.getShort(ext + 8) & 0xffff, step = b.getShort(ext + 10) & 0xffff, count = b.getShort(ext + 12) & 0xffff;
                for (int i = 0; i < count; i++) fixValue(b, ext + start + i * step + 12);
            }
        }
    }
}
