/*
 * Creates threads in one thread group, with sequential names built from a prefix, optionally as
 * daemons.
 */
package cn.com.talrolor.sms.channel.cmpp.client;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class NamedThreadFactory implements ThreadFactory{
	private final ThreadGroup threadGroup;
	private final AtomicInteger threadCounter = new AtomicInteger(0);
	private final String namePrefix;
	private final boolean daemon;
	
	public NamedThreadFactory(String namePreFix) {
		this(namePreFix, false);
	}
	
	public NamedThreadFactory(String namePreFix, boolean daemon) {
		SecurityManager s = System.getSecurityManager();
		// If a security manager is present its thread group is used; otherwise the creating
		// thread's group is used.
		this.threadGroup = s != null ? s.getThreadGroup() : Thread.currentThread().getThreadGroup();
		this.namePrefix = namePreFix + "-thread-";
		this.daemon = daemon;
	}
	 
	@Override
	public Thread newThread(Runnable r) {
		 // Names run prefix-thread-0, prefix-thread-1 and so on; for example, prefix sms gives
		 // sms-thread-0 first. A stack size of 0 lets the JVM choose.
		 Thread t = new Thread(threadGroup, r, namePrefix + threadCounter.getAndIncrement(),0);
		 
		 
	     if(this.daemon){
	        t.setDaemon(daemon);
	     }else{
		     // A new thread inherits daemon status and priority from the creating thread, so
		     // non-daemon threads are reset to non-daemon and normal priority.
		     if (t.isDaemon()) {
		         t.setDaemon(false);
		     }
		     if (t.getPriority() != Thread.NORM_PRIORITY) {
		         t.setPriority(Thread.NORM_PRIORITY);
		     }
	     }
	     return t;
	}
	
	public String getNamePrefix() {
	     return this.namePrefix;
	}
}
