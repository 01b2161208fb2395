/*
 * Stand-in for the account SDK's cancelled-request exception.
 */
package com.xiaomi.accountsdk.activate;

public class OperationCancelledException extends Exception {
}
