/*
 * Turns each helper operation into a list of form fields and hands it to the inherited request,
 * along with an endpoint path, a tag and an empty response object for parsing. The paged queries
 * share PAGE_SIZE and the location() and answerPage() builders. The two nearby searches page by
 * max_id, while the newest, my-answers and answer queries page by a start offset. The static
 * methods work on the session's shared helperCategories list: load marks selections from the
 * stored setting, save writes them back, and selectedCodes turns the same flags into a search
 * field. Help and answer contents become JSON text through buildBody.
 */
package com.wn.wnbase.managers;

import android.text.TextUtils;

import com.wn.wnbase.util.HttpUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import customer.account.AppSession;
import customer.account.CommonAddress;
import customer.account.StatusResponse;
import customer.help.AnswersAndHelpsResponse;
import customer.help.AnswersResponse;
import customer.help.CategoriesResponse;
import customer.help.Category;
import customer.help.HelpInfo;
import customer.help.HelpPagingResponse;
import customer.help.HelpResponse;
import customer.help.HelperStatusResponse;
import customer.help.HelpsAndAnswersResponse;
import customer.help.SoundFileInfo;
import customer.http.Request.CachePolicy;
import customer.parse.DataParser.ParseResult;
import customer.task.TaskState;

/**
 * Requests of the helper questions and answers: ask for help (a question with a reward), find
 * the helps nearby, answer, accept and reward an answer, close or delete a help, and the help
 * categories with the user's category filter. Each request reports under its tag constant.
 */
public class HelperManager extends HttpDataManager {

    /**
     * Tags returned with each reply so that a shared callback can tell requests apart; the string
     * values are compared, not the field names.
     */
    public static final String getHelperCategory = "get_helper_category";
    public static final String findNearbyHelper = "find_nearby_helper";
    public static final String findNearbyGrabHelper = "find_nearby_grab_helper";
    public static final String searchNewHelper = "search_new_helper";
    public static final String searchMyHelper = "search_my_helper";
    public static final String searchMyHelperAnswer = "search_my_helper_answer";
    public static final String searchAllHelperAnswer = "search_all_helper_answer";
    public static final String GET_ANSWERS = "get_answers";
    public static final String queryHelp = "query_help";
    public static final String updateHelperStatus = "update_helper_status";
    public static final String acceptHelp = "accept_help";
    public static final String rewardHelp = "reward_help";
    public static final String createHelper = "create_helper";
    public static final String createHelperAnswer = "create_helper_answer";
    /**
     * Same string as createHelperAnswer, so a callback comparing against either name matches the
     * same replies.
     */
    public static final String CREATE_HELPER_ANSWER = createHelperAnswer;

    /**
     * Page length sent as count by every paged query here, so a screen that has shown 40 rows
     * passes 40 as its next start.
     */
    private static final int PAGE_SIZE = 20;
    /**
     * Settings key under which saveHelperCategoryState keeps the selected category codes,
     * comma-joined, for loadHelperCategoryState to read back.
     */
    private static final String CATEGORY_STATE_KEY = "HELPER_CATEGORY_SELECTION";

    public HelperManager(TaskState taskState) {
        super(taskState);
    }

    /**
     * Sent as GET with no fields; the reply is parsed into CategoriesResponse under the
     * getHelperCategory tag.
     */
    public void fetchHelperCategories(WeakReference<HttpCallback> callbackRef) {
        request("apiv1/helper/category", null, HttpMethod.GET, getHelperCategory, new CategoriesResponse(), callbackRef);
    }

    /**
     * Same request and tag as fetchHelperCategories, under a second name.
     */
    public void requestHelperCategories(WeakReference<HttpCallback> callbackRef) {
        fetchHelperCategories(callbackRef);
    }

    /** The helps around the point, of the entity's account, within the distance key. */
    public void findNearbyHelper(int entityId, int maxId, double lat, double lng, String distance, boolean withAnswers,
                                 WeakReference<HttpCallback> callbackRef) {
        // location() starts the field list with lat, lon and distance, and the account and paging
        // fields follow them.
        List<NameValuePair> params = location(lat, lng, distance);
        params.add(new BasicNameValuePair("entity_id", "" + entityId));
        params.add(new BasicNameValuePair("max_id", "" + maxId));
        params.add(new BasicNameValuePair("count", "" + PAGE_SIZE));
        // The boolean is sent as "1" or "0".
        params.add(new BasicNameValuePair("with_answers", withAnswers ? "1" : "0"));
        request("apiv1/helper/searchnearby", params, HttpMethod.POST, findNearbyHelper, new HelpsAndAnswersResponse(), callbackRef);
    }

    /** The helps around the point that can still be answered, in the selected categories. */
    public void findNearbyGrabHelper(int entityId, int maxId, double lat, double lng, String distance,
                                     List<Category> categories, WeakReference<HttpCallback> callbackRef) {
        List<NameValuePair> params = location(lat, lng, distance);
        params.add(new BasicNameValuePair("entity_id", "" + entityId));
        params.add(new BasicNameValuePair("max_id", "" + maxId));
        params.add(new BasicNameValuePair("count", "" + PAGE_SIZE));
        // Only categories whose selected flag is set go in, comma-joined by selectedCodes; with
        // none selected or a null list, the field is sent empty rather than left out.
        params.add(new BasicNameValuePair("categories", selectedCodes(categories)));
        request("apiv1/helper/searchgrab", params, HttpMethod.POST, findNearbyGrabHelper, new HelpsAndAnswersResponse(), callbackRef);
    }

    /** The newest helps around the point, after the first offset already loaded. */
    public void searchNewestHelper(int offset, double lat, double lng, String distance, String categoryCodes,
                                   WeakReference<HttpCallback> callbackRef) {
        List<NameValuePair> params = location(lat, lng, distance);
        // Paged by a start offset instead of max_id, unlike the two nearby searches above.
        params.add(new BasicNameValuePair("start", "" + offset));
        params.add(new BasicNameValuePair("count", "" + PAGE_SIZE));
        // The caller passes an already comma-joined string; null is sent as an empty field.
        params.add(new BasicNameValuePair("categories", categoryCodes == null ? "" : categoryCodes));
        request("apiv1/helper/searchnew", params, HttpMethod.POST, searchNewHelper, new HelpPagingResponse(), callbackRef);
    }

    /** The user's own answers with their helps, after the first offset already loaded. */
    public void searchMyAnswers(int offset, WeakReference<HttpCallback> callbackRef) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("start", "" + offset));
        params.add(new BasicNameValuePair("count", "" + PAGE_SIZE));
        request("apiv1/helper/searchmyanswer", params, HttpMethod.POST, searchMyHelperAnswer, new AnswersAndHelpsResponse(), callbackRef);
    }

    /** The answers of a help, after the first offset already loaded. */
    public void searchAllAnswers(String helpId, int offset, WeakReference<HttpCallback> callbackRef) {
        // Same endpoint and fields as loadAnswers; only the tag differs, so the reply reaches the
        // branch that checks searchAllHelperAnswer.
        request("apiv1/helper/searchanswer", answerPage(helpId, offset), HttpMethod.POST, searchAllHelperAnswer,
                new AnswersResponse(), callbackRef);
    }

    /**
     * Same request as searchAllAnswers but tagged GET_ANSWERS, for callers that switch on that
     * tag.
     */
    public void loadAnswers(String helpId, int offset, WeakReference<HttpCallback> callbackRef) {
        request("apiv1/helper/searchanswer", answerPage(helpId, offset), HttpMethod.POST, GET_ANSWERS,
                new AnswersResponse(), callbackRef);
    }

    /**
     * Fetches one help by its id and parses it into HelpResponse.
     */
    public void queryHelpById(String helpId, WeakReference<HttpCallback> callbackRef) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("help_id", helpId));
        request("apiv1/helper/query", params, HttpMethod.POST, queryHelp, new HelpResponse(), callbackRef);
    }

    /** Closes (HelpInfo.HELP_STATUS_CLOSED) or deletes (HELP_STATUS_DELETED) a help. */
    public void updateHelperStatus(String helpId, int status, WeakReference<HttpCallback> callbackRef) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("help_id", helpId));
        // The status is sent as its decimal number.
        params.add(new BasicNameValuePair("help_status", "" + status));
        request("apiv1/helper/updatestatus", params, HttpMethod.POST, updateHelperStatus, new StatusResponse(), callbackRef);
    }

    /** Picks the answer as the one that helps. */
    public void acceptHelpAnswer(int answerId, WeakReference<HttpCallback> callbackRef) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("answer_id", "" + answerId));
        request("apiv1/helper/accept", params, HttpMethod.POST, acceptHelp, new StatusResponse(), callbackRef);
    }

    /** Pays the help's reward to the accepted answer. */
    public void rewardHelpAnswer(int answerId, WeakReference<HttpCallback> callbackRef) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("answer_id", "" + answerId));
        // Accept and reward post only the answer id; the help itself is not named.
        request("apiv1/helper/reward", params, HttpMethod.POST, rewardHelp, new StatusResponse(), callbackRef);
    }

    /**
     * Asks for help: the body is the content built by buildHelpRequestBody, the reward is in
     * coins and the expiration "hh:mm" from now.
     */
    public void createHelper(int entityId, int categoryCode, String body, String title, String reward,
                             String expiration, WeakReference<HttpCallback> callbackRef) {
        // entityId and categoryCode are turned into decimal text; the string fields pass through
        // as given.
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("entity_id", "" + entityId));
        params.add(new BasicNameValuePair("help_category", "" + categoryCode));
        params.add(new BasicNameValuePair("help_content", body));
        params.add(new BasicNameValuePair("help_title", title));
        params.add(new BasicNameValuePair("help_reward", reward));
        params.add(new BasicNameValuePair("help_expiration", expiration));
        request("apiv1/helper/create", params, HttpMethod.POST, createHelper, new HelperStatusResponse(), callbackRef);
    }

    /** Answers the help with the content built by buildAnswerRequestBody. */
    public void createHelperAnswer(int entityId, String helpId, String body, WeakReference<HttpCallback> callbackRef) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("entity_id", "" + entityId));
        params.add(new BasicNameValuePair("help_id", helpId));
        params.add(new BasicNameValuePair("answer_content", body));
        request("apiv1/helper/createanswer", params, HttpMethod.POST, createHelperAnswer, new StatusResponse(), callbackRef);
    }

    /** The name of a help category, empty while the categories are not loaded. */
    public String getHelperCategoryName(int code) {
        if (AppSession.getInstance().helperCategories != null) {
            for (Category category : AppSession.getInstance().helperCategories) {
                // The int code is compared as text with each category's string code, so 3 matches
                // "3" but not "03". The first match wins, and no match also gives the empty
                // string.
                if (String.valueOf(code).equals(category.code)) {
                    return category.name;
                }
            }
        }
        return "";
    }

    /** Whether the help was asked by the signed-in user (or the user's shop). */
    public static boolean matchesCurrentAccount(HelpInfo help) {
        // A null help is never the user's; otherwise the account and entity ids decide through
        // UserAccountManager.
        return help != null && UserAccountManager.isAccountOwner(help.accountID, help.entityID);
    }

    /** Marks the categories of the session selected as the user last saved them; all if never saved. */
    public static void loadHelperCategoryState() {
        // Without loaded categories there is nothing to mark, and the stored setting is not read.
        if (AppSession.getInstance().helperCategories == null) {
            return;
        }
        String saved = SettingsStore.getSetting(CATEGORY_STATE_KEY);
        // A missing setting means the selection was never saved, so codes stays null and every
        // category is selected. A saved "1,4" selects just the categories coded "1" and "4".
        HashSet<String> codes = saved == null ? null : new HashSet<String>(Arrays.asList(saved.split(",")));
        for (Category category : AppSession.getInstance().helperCategories) {
            // Every category's flag is overwritten, so any category whose code is not in the
            // stored set is cleared.
            category.selected = codes == null || codes.contains(category.code);
        }
    }

    /** Saves which categories of the session are selected. */
    public static void saveHelperCategoryState() {
        if (AppSession.getInstance().helperCategories != null) {
            // Stores the current selection flags through the same joiner the grab search uses, so
            // the saved value splits back into the same set of codes.
            SettingsStore.setSetting(CATEGORY_STATE_KEY, selectedCodes(AppSession.getInstance().helperCategories));
        }
    }

    /**
     * Help content puts its address under help_addr.
     */
    public static String buildHelpRequestBody(String text, ArrayList<SoundFileInfo> audioFiles, ArrayList<String> images,
                                              CommonAddress address, String isAddressInvisible) {
        return buildBody("help_addr", text, audioFiles, images, address, isAddressInvisible);
    }

    public static String buildAnswerRequestBody(String text, ArrayList<SoundFileInfo> audioFiles, ArrayList<String> images,
                                                CommonAddress address, String isAddressInvisible) {
        // Same JSON as a help's content, but with the address under answer_addr.
        return buildBody("answer_addr", text, audioFiles, images, address, isAddressInvisible);
    }

    /** The JSON content of a help or answer, in the form HelpContent and AnswerContent read. */
    private static String buildBody(String addressKey, String text, ArrayList<SoundFileInfo> audioFiles,
                                    ArrayList<String> images, CommonAddress address, String isAddressInvisible) {
        try {
            JSONObject body = new JSONObject();
            // Null text is stored as an empty string, so the key is always present.
            body.put("content_text", text == null ? "" : text);
            JSONArray audios = new JSONArray();
            if (audioFiles != null) {
                for (SoundFileInfo audio : audioFiles) {
                    // Each audio becomes an object holding its file name and duration; a null list
                    // leaves content_audio as an empty array.
                    audios.put(new JSONObject().put("file", audio.currentSoundFileName).put("duration", audio.duration));
                }
            }
            body.put("content_audio", audios);
            JSONArray imageArray = new JSONArray();
            if (images != null) {
                for (String image : images) {
                    imageArray.put(image);
                }
            }
            // Images are stored as their strings in list order; a null list gives an empty array.
            body.put("images", imageArray);
            // Without an address, the address key is left out entirely.
            if (address != null) {
                // The coordinates go under lon and lat. displayed is 0 only when
                // isAddressInvisible is exactly "1", so null or any other value shows the address.
                body.put(addressKey, new JSONObject()
                        .put("lon", address.getLng())
                        .put("lat", address.getLat())
                        .put("country", address.getCountry())
                        .put("city", address.getCityName())
                        .put("address", address.getAddress())
                        .put("displayed", "1".equals(isAddressInvisible) ? 0 : 1));
            }
            return body.toString();
        } catch (JSONException e) {
            // If a put fails, as JSONObject's does for a NaN or infinite coordinate, the whole
            // content becomes an empty JSON object instead of an exception reaching the caller.
            return "{}";
        }
    }

    /**
     * Joins the codes of selected categories in list order with commas. For example, categories
     * coded "1", "2" and "5" with only 1 and 5 selected give "1,5"; a null list or one with
     * nothing selected gives an empty string.
     */
    private static String selectedCodes(List<Category> categories) {
        ArrayList<String> codes = new ArrayList<String>();
        if (categories != null) {
            for (Category category : categories) {
                if (category.selected) {
                    codes.add(category.code);
                }
            }
        }
        return TextUtils.join(",", codes);
    }

    private static List<NameValuePair> location(double lat, double lng, String distance) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("lat", "" + lat));
        // The longitude goes out under the key lon; doubles are written in Java's default text
        // form.
        params.add(new BasicNameValuePair("lon", "" + lng));
        // A null distance is sent as an empty field.
        params.add(new BasicNameValuePair("distance", distance == null ? "" : distance));
        return params;
    }

    /**
     * Fields shared by both answer queries: the help id, the start offset and PAGE_SIZE as count.
     */
    private static List<NameValuePair> answerPage(String helpId, int offset) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("help_id", helpId));
        params.add(new BasicNameValuePair("start", "" + offset));
        params.add(new BasicNameValuePair("count", "" + PAGE_SIZE));
        return params;
    }
}
