package cn.galvevio.dm.util;

import org.apache.log4j.Logger;

/**
 * Action logs kept apart from the service log, one log4j logger per kind (scribe.api,
 * scribe.block, ...), so they can be routed to their own files.
 */
public class LogUtil {

    private static final Logger API = Logger.getLogger("scribe.api");
    private static final Logger BLOCK = Logger.getLogger("scribe.block");
    private static final Logger CONTACT = Logger.getLogger("scribe.contact");
    private static final Logger CONV = Logger.getLogger("scribe.conv");
    private static final Logger DELETE = Logger.getLogger("scribe.delete");
    private static final Logger MCQ = Logger.getLogger("scribe.mcq");
    private static final Logger SEARCH = Logger.getLogger("scribe.search");

    /** Deletes and other writes made through the API. */
    public static void scribeApi(String msg) {
        API.info(msg);
    }

    /** Block and unblock calls. */
    public static void scribeBlockApi(String msg) {
        BLOCK.info(msg);
    }

    /** Contact uploads and matches. */
    public static void scribeContact(String msg) {
        CONTACT.info(msg);
    }

    /** Conversation reads. */
    public static void scribeConvApi(String msg) {
        CONV.info(msg);
    }

    /** Every message or relation removed from storage. */
    public static void scribeDeleteActionApi(String msg) {
        DELETE.info(msg);
    }

    /** Queue messages processed. */
    public static void scribeMcq(String msg) {
        MCQ.info(msg);
    }

    /** Messages forwarded to search. */
    public static void scribeSearch(String msg) {
        SEARCH.info(msg);
    }
}
