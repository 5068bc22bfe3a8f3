package NSMS;

/**
 * Constants of the SMS protocol. CSMSRqstr implements this interface but reads none of its members,
 * so none is written here.
 */
interface SMSConst {
}
