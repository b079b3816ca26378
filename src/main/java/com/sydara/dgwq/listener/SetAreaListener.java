/*
 * Listener that receives each SetAreaEvent through its single doAction method.
 */
package com.sydara.dgwq.listener;

import java.util.EventListener;

/**
 * 类的监听器 注意必须集成EventListener 以事件类型为唯一参数
 */
public interface SetAreaListener extends EventListener{

	void doAction(SetAreaEvent evt);
}
