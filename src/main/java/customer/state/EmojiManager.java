/*
 * Keeps the emoji catalogue loaded from the emoji asset and turns bracketed codes in text into
 * inline bitmaps. loadEmojis fills emojiMap (code to drawable name), emojiList (entries whose
 * drawable exists) and pages, the picker grid of 20 emojis plus a delete key per page.
 * parseExpressions looks codes up in emojiMap, so text parsed before loadEmojis keeps its codes as
 * plain text. getInstance creates the singleton without locking.
 */
package customer.state;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;

import com.wn.customer.R;
import customer.model.Emoji;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmojiManager {
    private static EmojiManager instance = null;

    /**
     * Page size for the picker. buildPage appends a delete entry after these, so each page holds
     * one more than this.
     */
    private int emojiPerPage = 20;

    private HashMap<String,String> emojiMap = new HashMap<>();
    private List<Emoji> emojiList = new ArrayList<Emoji>();
    /**
     * Filled by buildEmojiList; every page has exactly emojiPerPage + 1 entries.
     */
    public List<List<Emoji>> pages = new ArrayList<List<Emoji>>();

    private EmojiManager()
    {
    }

    public static EmojiManager getInstance() {
        if (instance == null) {
            instance = new EmojiManager();
        }
        return instance;
    }

    /**
     * The pattern matches a bracketed run with no inner ']', such as [smile]. Any exception while
     * adding spans is logged, and the text is returned with the spans set so far.
     */
    public SpannableString parseExpressions(final Context context, final String content)
    {
        SpannableString spannableString = new SpannableString(content);
        Pattern emotionPatten = Pattern.compile("\\[[^\\]]+\\]", Pattern.CASE_INSENSITIVE);
        try {
            applyExpressionSpans(context, spannableString, emotionPatten, 0);
        } catch (Exception e) {
            Log.e("dealExpression", e.getMessage());
        }
        return spannableString;
    }

    /**
     * Returns null for null or empty content. Otherwise one image span covers the whole content,
     * showing the drawable scaled to a square of chat_message_emoji_size pixels.
     */
    public SpannableString createEmojiSpan(Context context, int drawableId, String content)
    {
        SpannableString spannableString = null;

        // check the content
        if (TextUtils.isEmpty(content))
        {
            return spannableString;
        }

        // read picture for ImageSpan
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
        bitmap = Bitmap.createScaledBitmap(bitmap, context.getResources().getDimensionPixelSize(R.dimen.chat_message_emoji_size),
                context.getResources().getDimensionPixelSize(R.dimen.chat_message_emoji_size), true);

        ImageSpan imageSpan = new ImageSpan(context, bitmap);

        spannableString = new SpannableString(content);
        spannableString.setSpan(imageSpan, 0, content.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * 调用ImageSpan 为表情加图片
     * @param context 上下文
     * @param spannableString 表情字符串
     * @param patten 表情正则表达式
     * @param start 起始位置
     * @throws Exception
     */
    private void applyExpressionSpans(Context context, SpannableString spannableString, Pattern patten, int start) throws Exception
    {
        // Each call starts a fresh matcher from the beginning and skips matches that begin before
        // start. It spans the first match that maps to an existing drawable, recurses from that
        // match's end, then stops; codes not in emojiMap or with no drawable stay as text. For
        // "a[x]b[y]" with both codes known, the first call spans [x] at 1–4 and recurses with
        // start 4. That call skips [x] and spans [y] at 5–8. Recursion goes one level deeper per
        // emoji found.
        Matcher matcher = patten.matcher(spannableString);
        while(matcher.find())
        {
            // check the content
            String key = matcher.group();
            if(matcher.start() < start)
            {
                continue;
            }
            String value = emojiMap.get(key);
            if (TextUtils.isEmpty(value))
            {
                continue;
            }
            int res_id = context.getResources().getIdentifier(value, "drawable", context.getPackageName());
            if (res_id == 0)
            {
                continue;
            }

            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), res_id);
            bitmap = Bitmap.createScaledBitmap(bitmap, context.getResources().getDimensionPixelSize(R.dimen.chat_message_emoji_image_size),
                    context.getResources().getDimensionPixelSize(R.dimen.chat_message_emoji_image_size), true);

            ImageSpan imageSpan = new ImageSpan(bitmap);

            // replace the Emoji with flag [...]
            int end = matcher.start() + key.length();
            // INCLUSIVE_EXCLUSIVE: text inserted at the span's start joins the span, text inserted
            // at its end does not.
            spannableString.setSpan(imageSpan, matcher.start(), end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            if (end < spannableString.length())
            {
                // 如果整个字符串还未验證完，则继续。。
                applyExpressionSpans(context, spannableString, patten, end);
            }
            break;
        }
    }

    private void buildEmojiList(List<String> emojiLines, Context context)
    {
        if (emojiLines == null) {
            return;
        }

        try {
            for(String emoji : emojiLines){
                String [] emojiArray = emoji.split(",");

                String value = emojiArray[0].substring(0, emojiArray[0].lastIndexOf("."));
                emojiMap.put(emojiArray[1],value);
                int res_id = context.getResources().getIdentifier(value, "drawable", context.getPackageName());
                if (res_id == 0) {
                    continue;
                }

                Emoji emojiObj = new Emoji();
                emojiObj.setResourceId(res_id);
                emojiObj.setCode(emojiArray[1]);
                emojiObj.setResourceName(value);
                emojiList.add(emojiObj);
            }
            // Rounds size/20 up, with at least one page. For example, 45 emojis give 3 pages, 40
            // give 2 and 0 give one.
            int pagecount = Math.max(1, (int)Math.ceil(emojiList.size()/(double)emojiPerPage));

            for (int x = 0; x < pagecount; x++)
            {
                pages.add(buildPage(x));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void loadEmojis(Context context) {
        List<String> lines = EmojiLoader.readEmojiLines(context);
        buildEmojiList(lines, context);
    }

    /**
     * Copies up to 20 entries starting at page*20, pads with blank Emoji objects up to 20 and
     * appends the delete icon as entry 21. With 45 emojis, page 2 takes entries 40–44, then 15
     * blanks and the delete key. With no emojis, page 0 is 20 blanks and the delete key. The size
     * check below always holds after the padding.
     */
    private List<Emoji> buildPage(int page)
    {
        int page_start = page*emojiPerPage;
        int page_end = page_start + emojiPerPage;

        if(page_end > emojiList.size()){
            page_end = emojiList.size();
        }

        List<Emoji> curentPage = new ArrayList<Emoji>();

        curentPage.addAll(emojiList.subList(page_start, page_end));
        if(curentPage.size() < emojiPerPage)
        {
            for (int index = curentPage.size(); index < emojiPerPage; index++)
            {
                curentPage.add(new Emoji());
            }
        }
        if( curentPage.size() == emojiPerPage){
            Emoji emojiObj = new Emoji();
            emojiObj.setResourceId(R.drawable.face_del_icon);
            curentPage.add(emojiObj);
        }
        return curentPage;
    }
}
