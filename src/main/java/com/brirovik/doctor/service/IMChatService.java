/*
 * Abstract Android Service with no members of its own, so subclasses supply all behaviour,
 * including onBind.
 */
package com.brirovik.doctor.service;

import android.app.Service;

public abstract class IMChatService extends Service {
}
