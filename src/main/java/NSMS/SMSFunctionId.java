/*
 * Holds integer constants for the NSMS package: one distinct code per named operation, a negative
 * failure code and one larger value. The interface is package-private, so only NSMS classes can
 * see them.
 */
package NSMS;

interface SMSFunctionId {
    final static int CHK_SIZE = 0x9B000;
    /**
     * At -1 this sits below every operation code, so it can never match one.
     */
    final static int SMS_FAILED = -1;
    /**
     * Operation codes run from 0 through 16 with no gaps and no duplicates.
     */
    final static int SMS_CON_CLOSE = 0;
    final static int SMS_FILE_READ = 1;
    final static int SMS_FILE_WRITE = 2;
    final static int SMS_FILE_CHANGE_SIZE = 3;
    final static int SMS_FILE_GET_SIZE = 4;
    final static int SMS_FILE_COPY_CHUNK = 5;
    final static int SMS_FILE_DELETE = 6;
    final static int SMS_FILE_MOVE = 7;
    final static int SMS_FILE_GET_PAGE = 8;
    final static int SMS_GET_VOLUME_LIST = 9;
    final static int SMS_GET_VOLUME_INFO = 10;
    final static int SMS_SET_RECOVERY_INFO = 11;
    final static int SMS_GET_RECOVERY_INFO = 12;
    final static int SMS_GET_LAST_ERROR_INFO = 13;
    final static int SMS_FILE_GET_PAGE_RANGE = 14;
    final static int SMS_LABEL_ADD = 15;
    final static int SMS_GET_COMPLETE_VOLUME_INFO = 16;
}
