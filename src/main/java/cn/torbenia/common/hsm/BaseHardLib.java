/*
 * Base for hardware-module libraries: each constructor loads a Configuration, initializes the
 * static Logger, asks the subclass for its driver model through setDriverModel, then builds a
 * Communication and starts background monitors. The DNS and config-file monitors live in static
 * fields of Communication, so they are started by the first instance that finds them null and are
 * bound to that instance's comm. updateConfigure reloads settings into the existing comm,
 * openSession and closeSession pass straight to comm, and finalize releases and clears every
 * field.
 */
package cn.torbenia.common.hsm;

import cn.torbenia.VERSION;
import cn.torbenia.common.TACryptConst;
import cn.torbenia.configuration.Configuration;
import cn.torbenia.exceptions.TAException;
import cn.torbenia.logger.Logger;
import cn.torbenia.net.Communication;
import cn.torbenia.net.ConfigMonitorThread;
import cn.torbenia.net.DNSMonitorThread;
import cn.torbenia.net.Session;

import java.io.File;

import javax.naming.ConfigurationException;

public abstract class BaseHardLib {
	
	/**
	 * Filled in by the subclass's setDriverModel and stays null until then; it is handed to every
	 * Communication built here.
	 */
	protected String driverModel = null;
	
	/**
	 * Built by the constructors or initialize and used by every session call; after finalize it is
	 * null, so session calls then fail.
	 */
	protected Communication comm;
	
	/**
	 * Only the two-argument updateConfigure assigns this; the constructors log through static
	 * Logger methods, so it can remain null.
	 */
	public Logger log;
	
	protected Configuration conf;
	
	/**
	 * Leaves comm, conf and driverModel null, so initialize must run before openSession or
	 * closeSession.
	 */
	protected BaseHardLib() {
	}
	
	/**
	 * Order matters: configuration first, then the Logger that reads it, then setDriverModel,
	 * whose result is passed to Communication.
	 */
	protected BaseHardLib(String conf) throws TAException {

		try {
			this.conf = Configuration.getInstance(conf);
		}catch(ConfigurationException e){
			throw new TAException(e, "Failed to Create configure by file<%s>", conf);
		}
		
		// The Logger must be ready before any later step logs; a false result aborts construction.
		if (!Logger.initialize(this.conf)) {
			throw new TAException("Failed to initialize Logger module.");
		}
		Logger.appendProperties(VERSION.VALUE);
		
		// This runs inside the superclass constructor, so subclass field initializers have not run
		// yet when the override executes.
		setDriverModel();
		
		try {
			comm = new Communication(driverModel,this.conf);
			
			// Both the flag and the thread are static: later instances reuse the running monitor,
			// which keeps checking the first instance's comm.
			if(Communication.IS_CHECK_DNS_TIME) {
				if(Communication.monitorThread == null) {
					Communication.monitorThread = new DNSMonitorThread();
					Communication.monitorThread.startCheckDNS(comm);
				}
			}
			
			// watch the configuration file for changes
			if(new File(conf).isFile()){
				// Only for a path naming a regular file; the path and its modification time go
				// into static TACryptConst fields, which each such constructor overwrites even
				// when the monitor is already running.
				if(Communication.IF_CHECK_CONFIG_MODIFY) {
					TACryptConst.CONFIG_PATH = conf;
					TACryptConst.LAST_MODIFIED_TIME = new File(conf).lastModified();
					if(Communication.configMonitorThread == null) {
						Communication.configMonitorThread = new ConfigMonitorThread();
						Communication.configMonitorThread.startCheckConfig(comm);
					}
				}
			}
			// This thread is never created here; it is only started, with this comm, if some other
			// code has already set it.
			if(TACryptConst.IS_ALI_BASLIB_VERSION) {
				if(Communication.dealAddOrDelHsmThread != null) {
					Communication.dealAddOrDelHsmThread.startCheck(comm);
				}
			}
		} catch (ConfigurationException e) {
			Logger.appendError("Communication Failed.", e);
			throw new TAException("Communication Failed.", e);
		}
		
	}
	
	/**
	 * A null conf leaves this.conf null, and it is passed to the Logger and Communication as is;
	 * with no file path, no config-file monitor is started.
	 */
	protected BaseHardLib(Configuration conf) throws TAException {

		if (null != conf){
			this.conf = conf;
			}
		
		if (!Logger.initialize(this.conf)) {
			throw new TAException("Failed to initialize Logger module.");
		}
		Logger.appendProperties(VERSION.VALUE);
		setDriverModel();
		
		try {
			comm = new Communication(driverModel,this.conf);
			if(Communication.IS_CHECK_DNS_TIME) {
				if(Communication.monitorThread == null) {
					Communication.monitorThread = new DNSMonitorThread();
					Communication.monitorThread.startCheckDNS(comm);
				}
			}
			if(TACryptConst.IS_ALI_BASLIB_VERSION) {
				if(Communication.dealAddOrDelHsmThread != null) {
					Communication.dealAddOrDelHsmThread.startCheck(comm);
				}
			}
		} catch (ConfigurationException e) {
			Logger.appendError("Communication Failed.", e);
			throw new TAException("Communication Failed.", e);
		}
		
	}
	
	/**
	 * Same sequence as the path constructor, except the password goes to Communication.
	 */
	protected BaseHardLib(String conf,String password) throws TAException {

		try {
			this.conf = Configuration.getInstance(conf);
		}catch(ConfigurationException e){
			throw new TAException(e, "Failed to Create configure by file<%s>", conf);
		}
		
		if (!Logger.initialize(this.conf)) {
			throw new TAException("Failed to initialize Logger module.");
		}
		Logger.appendProperties(VERSION.VALUE);
		
		setDriverModel();
		
		try {
			comm = new Communication(driverModel,this.conf,password);
			if(Communication.IS_CHECK_DNS_TIME) {
				if(Communication.monitorThread == null) {
					Communication.monitorThread = new DNSMonitorThread();
					Communication.monitorThread.startCheckDNS(comm);
				}
			}
			if(new File(conf).isFile()){
				if(Communication.IF_CHECK_CONFIG_MODIFY) {
					TACryptConst.CONFIG_PATH = conf;
					TACryptConst.LAST_MODIFIED_TIME = new File(conf).lastModified();
					if(Communication.configMonitorThread == null) {
						Communication.configMonitorThread = new ConfigMonitorThread();
						Communication.configMonitorThread.startCheckConfig(comm);
					}
				}
			}
			if(TACryptConst.IS_ALI_BASLIB_VERSION) {
				if(Communication.dealAddOrDelHsmThread != null) {
					Communication.dealAddOrDelHsmThread.startCheck(comm);
				}
			}
		} catch (ConfigurationException e) {
			Logger.appendError("Communication Failed.", e);
			throw new TAException("Communication Failed.", e);
		}
		
	}
	
	/**
	 * Same as the Configuration constructor, with the password passed on to Communication.
	 */
	protected BaseHardLib(Configuration conf,String password) throws TAException {

		if (null != conf){
			this.conf = conf;
			}
		
		if (!Logger.initialize(this.conf)) {
			throw new TAException("Failed to initialize Logger module.");
		}
		Logger.appendProperties(VERSION.VALUE);
		setDriverModel();
		
		try {
			comm = new Communication(driverModel,this.conf,password);
			if(Communication.IS_CHECK_DNS_TIME) {
				if(Communication.monitorThread == null) {
					Communication.monitorThread = new DNSMonitorThread();
					Communication.monitorThread.startCheckDNS(comm);
				}
			}
			if(TACryptConst.IS_ALI_BASLIB_VERSION) {
				if(Communication.dealAddOrDelHsmThread != null) {
					Communication.dealAddOrDelHsmThread.startCheck(comm);
				}
			}
		} catch (ConfigurationException e) {
			Logger.appendError(e, "Communication Failed.");
			throw new TAException(e, "Communication Failed.");
		}
		
	}
	
	/**
	 * For objects built with the no-argument constructor; unlike the constructors it logs no
	 * version properties and starts no monitors.
	 */
	public void initialize(Configuration conf) throws TAException {
		this.conf = conf;
		if (!Logger.initialize(this.conf)) {
			throw new TAException("Failed to initialize Logger module.");
		}
		
		setDriverModel();
		try {
			comm = new Communication(driverModel,this.conf);
		} catch (ConfigurationException e) {
			Logger.appendError("Communication Failed.", e);
			throw new TAException("Communication Failed.", e);
		}
	}
	
	
	/**
	 * Synchronized on this object; a config that fails to load returns false before conf is
	 * replaced, and the existing comm is updated in place, so comm must already exist.
	 */
	public synchronized boolean  updateConfigure(String configure) throws TAException{
		
		try{
			conf = Configuration.getInstance(configure);
		} catch (ConfigurationException e){
			Logger.appendError(e, "Failed to load config info.");
			return false;
		}
		
		Logger.resetConfigure(conf);
		
		try{
			comm.updateConfigure(driverModel,conf);
			if(Communication.IS_CHECK_DNS_TIME) {
				if(Communication.monitorThread == null) {
					Communication.monitorThread = new DNSMonitorThread();
					Communication.monitorThread.startCheckDNS(comm);
				}
			}
			// The static config path and timestamp are replaced with the new file's, but a running
			// config monitor is not restarted.
			if(new File(configure).isFile()){
				if(Communication.IF_CHECK_CONFIG_MODIFY) {
					TACryptConst.CONFIG_PATH = configure;
					TACryptConst.LAST_MODIFIED_TIME = new File(configure).lastModified();
					if(Communication.configMonitorThread == null) {
						Communication.configMonitorThread = new ConfigMonitorThread();
						Communication.configMonitorThread.startCheckConfig(comm);
					}
				}
			}
			if(TACryptConst.IS_ALI_BASLIB_VERSION) {
				if(Communication.dealAddOrDelHsmThread != null) {
					Communication.dealAddOrDelHsmThread.startCheck(comm);
				}
			}
		} catch (ConfigurationException e){
			Logger.appendError("comm.updateConfigure Faild.", e);
			throw new TAException("comm.updateConfigure Faild.", e);
		}
		
		return true;
	}
	
	/**
	 * This replaces log only when a non-null one is given. comm is rebuilt from configure.
	 */
	public synchronized boolean  updateConfigure(Configuration configure, Logger log) throws TAException{
		if (null != log){
			this.log = log;
			}
		// Unlike the path overload, the static Logger is not reset and no config-file monitor is
		// touched.
		conf = configure;
		try{
			comm.updateConfigure(driverModel,conf);
			if(Communication.IS_CHECK_DNS_TIME) {
				if(Communication.monitorThread == null) {
					Communication.monitorThread = new DNSMonitorThread();
					Communication.monitorThread.startCheckDNS(comm);
				}
			}
			if(TACryptConst.IS_ALI_BASLIB_VERSION) {
				if(Communication.dealAddOrDelHsmThread != null) {
					Communication.dealAddOrDelHsmThread.startCheck(comm);
				}
			}
		} catch (ConfigurationException e){
			Logger.appendError("comm.updateConfigure Failed.", e);
			throw new TAException(e,"comm.updateConfigure Failed.",e);
		}
		
		return true;
	}
	
	public Logger getLogInstance() {
		return log;
	}
	
	/**
	 * getMethod finds only public methods, inherited ones included, and parameter types must match
	 * exactly; a missing method or a security denial both yield false.
	 */
	public boolean hasMethod(String methodName, java.lang.Class...args){
		try{
			this.getClass().getMethod(methodName, args);
		} catch (SecurityException e) {
			return false;
		} catch (NoSuchMethodException e) {
			return false;
		}
		
		return true;
	}
	
	public Session openSession() throws TAException {
		return comm.openSession();
	}
	
	
	public void closeSession(Session s){
		comm.closeSession(s);
	}
	
	/**
	 * Must assign driverModel; it is called before every Communication is built from this class.
	 */
	protected abstract void setDriverModel();
	
	/**
	 * The null checks let this run more than once; clearing the fields afterwards makes later
	 * session calls fail instead of using released objects.
	 */
	@Override
	public synchronized void finalize(){
		if (comm != null) {
			comm.finalize();
		}
		if (log != null) {
			log.finalize();
		}
		if (conf != null) {
			conf.finalize();
		}
		comm = null;
		log = null;
		conf = null;
		driverModel = null;
	}
	
}
