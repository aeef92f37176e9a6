/*
 * Media: the media and image hosts of the ApiServer stand-in. Files are kept in memory by name.
 *
 * Qiniu stand-in protocol (the stubs/com/qiniu UploadManager posts here):
 *   POST <wn.server>/upload?token=<token from apiv1/image/uploadtoken>[&key=<name>]
 *   body: the file bytes (any Content-Type but multipart), or multipart/form-data with a file part
 *   named "file" and fields "token" and "key". Without a key the server names the file
 *   "<uuid>_<yyyyMMdd'T'HHmmss'Z'>_1_<W>x<H>.<ext>" like the app's own names.
 *   reply 200 {"ret":"success","key":"<name>"}; an unknown token gives 401 {"error":"bad token"}.
 * Images are then served as GET <wn.server>/<name>. Seed images (seed.json "images": name -> colour)
 * are drawn at start as plain solid placeholders.
 */
package server;

import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import server.ApiServer.Raw;
import server.ApiServer.Req;

import static server.ApiServer.fail;
import static server.ApiServer.me;
import static server.ApiServer.ok;

class Media {

    static final Map<String, byte[]> FILES = new ConcurrentHashMap<String, byte[]>();

    static void register(final ApiServer s) {
        final Set<String> tokens = new HashSet<String>();
        JSONObject images = s.store.config().getJSONObject("images");
        if (images != null) {
            for (String name : images.keySet()) {
                FILES.put(name, solid(Color.decode(images.getString(name)), name));
            }
        }

        ApiServer.Handler uploadToken = r -> {
            me(r);
            String token = s.token();
            tokens.add(token);
            JSONObject o = ok();
            o.put("token", token);
            return o;
        };
        s.route("image/uploadtoken", uploadToken);
        s.route("audio/uploadtoken", uploadToken);

        s.route("/upload", r -> {
            // Unlike Qiniu, which verifies the signature and expiry of an upload token, this stub
            // only checks that the token is one it handed out through image/uploadtoken or
            // audio/uploadtoken since it started, and such tokens never expire.
            if (!tokens.contains(r.p("token"))) {
                return new Raw(401, "application/json", "{\"error\":\"bad token\"}".getBytes(StandardCharsets.UTF_8));
            }
            byte[] data = r.files.containsKey("file") ? r.files.get("file") : r.body;
            String key = r.p("key").isEmpty() ? newName(data) : r.p("key");
            save(key, data);
            JSONObject o = new JSONObject(true);
            o.put("ret", "success");
            o.put("key", key);
            return o;
        });

        s.route("image/upload", r -> {
            if (!r.files.containsKey("image")) {
                return fail("no_file", "没有图片");
            }
            save(r.fileNames.get("image"), r.files.get("image"));
            return ok();
        });

        s.route("audio/upload", r -> {
            byte[] data;
            String name;
            if (!r.files.isEmpty()) {
                String part = r.files.containsKey("audio") ? "audio" : r.files.keySet().iterator().next();
                data = r.files.get(part);
                name = r.fileNames.get(part);
            } else {
                data = r.body;
                name = r.p("file");
            }
            if (data.length == 0) {
                return fail("no_file", "没有音频");
            }
            if (name == null || name.isEmpty() || FILES.containsKey(name)) {
                name = UUID.randomUUID() + ".spx";
            }
            save(name, data);
            JSONObject o = ok();
            o.put("file", name);
            return o;
        });

        s.route("audio/download", r -> {
            String name = r.p("audio");
            if (name.contains("audio=")) {
                name = name.substring(name.lastIndexOf("audio=") + 6);
            }
            byte[] data = FILES.get(name);
            return data == null ? new Raw(404, "text/plain", new byte[0]) : new Raw(200, "audio/speex", data);
        });

        s.route("/image", r -> {
            String name = r.route.substring(r.route.lastIndexOf('/') + 1);
            byte[] data = FILES.get(name);
            if (data == null) {
                // A scaled name "<a>_<b>_0_WxH.ext" is served from the stored original "<a>_<b>_1_...".
                String[] parts = name.split("_");
                if (parts.length == 4) {
                    String prefix = parts[0] + "_" + parts[1] + "_1_";
                    for (Map.Entry<String, byte[]> e : FILES.entrySet()) {
                        if (e.getKey().startsWith(prefix)) {
                            data = e.getValue();
                        }
                    }
                }
            }
            if (data == null) {
                return new Raw(404, "text/plain", new byte[0]);
            }
            String type = name.endsWith(".png") ? "image/png" : name.endsWith(".spx") ? "audio/speex" : "image/jpeg";
            return new Raw(200, type, data);
        });
    }

    static void save(String name, byte[] data) {
        FILES.put(name, data);
    }

    static String newName(byte[] data) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        String base = UUID.randomUUID().toString().replace("_", "") + "_" + f.format(new Date()) + "_1_";
        try {
            BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
            if (img != null) {
                return base + img.getWidth() + "x" + img.getHeight() + (data[0] == (byte) 0x89 ? ".png" : ".jpg");
            }
        } catch (Exception e) {
            // not an image
        }
        return base + "0x0.bin";
    }

    /** A plain one-colour placeholder picture. */
    static byte[] solid(Color color, String name) {
        System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                img.setRGB(x, y, color.getRGB());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, name.endsWith(".png") ? "png" : "jpg", out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
