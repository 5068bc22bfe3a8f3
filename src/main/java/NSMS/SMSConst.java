package NSMS;

/**
 * Constants CSMSRqstr takes in by implementing this interface; it reads none of them.
 */
interface SMSConst {
}
