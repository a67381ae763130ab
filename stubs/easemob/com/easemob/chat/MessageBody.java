/*
 * Stand-in for the EaseMob IM SDK's MessageBody (the SDK is not served here).
 */
package com.easemob.chat;

public abstract class MessageBody {
}
