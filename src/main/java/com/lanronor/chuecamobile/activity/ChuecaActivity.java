/*
 * Methods that an activity exposes to shared code: its IRC binder, its toolbar and title, a photo
 * flag and a chat-cancel callback.
 */
package com.lanronor.chuecamobile.activity;

import androidx.appcompat.widget.Toolbar;

import com.lanronor.chuecamobile.irc.IRCBinder;

public interface ChuecaActivity {
	boolean isFotofree();
	void OnCancelChatdueToNickDuplicatedORBan();
	IRCBinder getBinder();
	Toolbar getToolbar();
	void setToolbarTitle(String title);
}
