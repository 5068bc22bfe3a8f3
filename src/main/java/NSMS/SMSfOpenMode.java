package NSMS;

/**
 * File open modes CSMSRqstr takes in by implementing this interface; it reads none of them.
 */
interface SMSfOpenMode {
}
