package customer.filename;

/** Names cached image files by the MD5 of their URI: an alias of Universal Image Loader's Md5FileNameGenerator. */
public class FileNameGenerator extends com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator {
}
