/*
 * Reads the bundled asset named emoji as UTF-8 text and returns its lines in file order, for
 * EmojiManager to parse.
 */
package customer.state;

import android.content.Context;

import customer.codec.IoUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class EmojiLoader {
    /**
     * 读取emoji表情包
     * @return emoji 配置行，读取失败时为 null
     */
    public static List<String> readEmojiLines(Context context) {

        // An empty asset gives an empty list, while a failure to open or read gives null, so
        // callers must tell the two apart. The finally block closes the stream on both paths.
        List<String> lines = null;
        InputStream inStream = null;
        try {
            lines = new ArrayList<String>();
            inStream = context.getResources().getAssets().open("emoji");
            BufferedReader br = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));

            String line = null;
            while ((line = br.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            lines = null;
        } finally {
            IoUtils.closeQuietly(inStream);
        }

        return lines;
    }
}
