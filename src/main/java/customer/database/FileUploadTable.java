/*
 * Declares the column names and SQL types of a file upload task table as name/type pairs, with _id
 * as the integer primary key; the class holds no logic.
 */
package customer.database;

public class FileUploadTable {

	public static final String[][] columns = {
			{ "_id", "INTEGER PRIMARY KEY" },
			{ "wn_file_upload_to_filename", "TEXT" },
			{ "wn_file_upload_priority", "INTEGER" },
			{ "wn_file_upload_retry_times", "INTEGER" },
			{ "wn_file_upload_src_file_path", "TEXT" },
			{ "wn_file_upload_task_status", "TEXT" },
			{ "wn_file_upload_to_url", "TEXT" },
			{ "wn_file_upload_pre_process", "TEXT" },
			{ "wn_file_upload_post_process", "TEXT" } };

}
