/*
 * Stand-in for the practice's web service: makes the files it serves from the data file's "files" specs at
 * start, so that no binary blobs are kept in the repository: a small fillable PDF (text fields in an
 * AcroForm, Helvetica, no appearance streams yet) and a small PNG picture (a page-like thumbnail).
 */
package stubs.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class StubFiles {

    private StubFiles() {
    }

    static byte[] make(String name, JSONObject spec) throws JSONException {
        if (spec.has("pdf")) {
            return pdf(spec.getJSONObject("pdf"));
        } else if (spec.has("png")) {
            JSONObject png = spec.getJSONObject("png");
            return png(png.optInt("width", 85), png.optInt("height", 110), Integer.parseInt(png.optString("color", "#3F51B5").substring(1), 16));
        } else if (spec.has("text")) {
            return spec.getString("text").getBytes(StandardCharsets.UTF_8);
        }
        throw new IllegalArgumentException("file " + name + ": unknown kind");
    }

    /**
     * One US-letter page: a title, and a label plus a fillable text field per entry of "fields"
     * (a signature field for "type": "signature").
     */
    static byte[] pdf(JSONObject spec) throws JSONException {
        JSONArray fields = spec.getJSONArray("fields");
        int n = fields.length();
        int firstField = 6;
        StringBuilder content = new StringBuilder();
        content.append("BT /Helv 18 Tf 72 720 Td (").append(escape(spec.getString("title"))).append(") Tj ET\n");
        JSONArray lines = spec.optJSONArray("lines");
        for (int i = 0; lines != null && i < lines.length(); i++) {
            content.append("BT /Helv 11 Tf 72 ").append(690 - i * 16).append(" Td (").append(escape(lines.getString(i))).append(") Tj ET\n");
        }
        List<String> objects = new ArrayList<>();
        StringBuilder refs = new StringBuilder();
        for (int i = 0; i < n; i++) {
            refs.append(firstField + i).append(" 0 R ");
        }
        objects.add("<< /Type /Catalog /Pages 2 0 R /AcroForm << /Fields [" + refs + "] /DA (/Helv 0 Tf 0 g) /DR << /Font << /Helv 4 0 R >> >> >> >>");
        objects.add("<< /Type /Pages /Kids [3 0 R] /Count 1 >>");
        objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /Helv 4 0 R >> >> /Contents 5 0 R /Annots [" + refs + "] >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        int top = 600;
        for (int i = 0; i < n; i++) {
            int y = top - i * 40;
            JSONObject field = fields.getJSONObject(i);
            content.append("BT /Helv 11 Tf 72 ").append(y + 6).append(" Td (").append(escape(field.getString("label"))).append(") Tj ET\n");
            content.append("200 ").append(y).append(" m 540 ").append(y).append(" l S\n");
        }
        String stream = content.toString();
        objects.add("<< /Length " + stream.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + stream + "endstream");
        for (int i = 0; i < n; i++) {
            int y = top - i * 40;
            JSONObject field = fields.getJSONObject(i);
            objects.add(String.format(Locale.US, "<< /Type /Annot /Subtype /Widget /FT /%s /T (%s) /Rect [200 %d 540 %d] /F 4 /P 3 0 R /DA (/Helv 11 Tf 0 g) /MK << /BC [0 0 0] >> >>",
                    field.optString("type").equals("signature") ? "Sig" : "Tx", escape(field.getString("name")), y, y + 20));
        }
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    /** A white page with a coloured header band and grey text lines, as an RGB PNG. */
    static byte[] png(int width, int height, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflater = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < height; y++) {
                    deflater.write(0);
                    for (int x = 0; x < width; x++) {
                        int color = 0xFFFFFF;
                        if (x == 0 || y == 0 || x == width - 1 || y == height - 1) {
                            color = 0x999999;
                        } else if (y < height / 6) {
                            color = rgb;
                        } else if (y % 8 == 0 && x > width / 8 && x < width * 7 / 8) {
                            color = 0xBBBBBB;
                        }
                        deflater.write(color >> 16);
                        deflater.write(color >> 8 & 0xFF);
                        deflater.write(color & 0xFF);
                    }
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            writeInt(header, width);
            writeInt(header, height);
            header.write(new byte[]{8, 2, 0, 0, 0});
            chunk(png, "IHDR", header.toByteArray());
            chunk(png, "IDAT", raw.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.write(typeBytes);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16 & 0xFF);
        out.write(value >>> 8 & 0xFF);
        out.write(value & 0xFF);
    }
}
