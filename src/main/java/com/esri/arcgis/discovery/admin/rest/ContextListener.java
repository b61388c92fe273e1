/*
 * Prepares the admin web application when its servlet context starts. It checks that the local
 * host name resolves, writes a process id file into the pids directory, loads the admin properties
 * file named by a context init parameter into a context attribute, removes a config store
 * connection whose status matches a fixed value, and passes the admin logger to the lock manager.
 * A failure in any step except the stale-connection check is rethrown as a RuntimeException, so
 * the context fails to start. Shutdown does nothing.
 */
package com.esri.arcgis.discovery.admin.rest;

import com.esri.arcgis.discovery.admin.store.ConfigStoreConnection;
import com.esri.arcgis.discovery.admin.store.ConfigStoreFactory;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.IPUtil;
import com.esri.arcgis.discovery.util.LockManager;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ProcessUtil;

import java.io.InputStream;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class ContextListener implements ServletContextListener {
	public static final String ADMIN_PROPS = "ADMIN_PROPS";
	public static final String ADMIN_PROP_FILE_PARAM="com.esri.arcgis.discovery.AGSADMIN_PROPERTIES_FILE";
	/**
	 * Status text that the config store connection's status is compared against, ignoring case; it
	 * is built once in the static block below.
	 */
	private static final String staleStatus;
	
	static{
		// XOR-encoded constant, decoded with a repeating five-value key
		char[] chars="".toCharArray();
		for(int i=0;i<chars.length;i++){
			int key;
			switch(i%5){
			case 0:
				key=27;
				break;
			case 1:
				key=14;
				break;
			case 2:
				key=86;
				break;
			case 3:
				key=23;
				break;
			default:
				key=42;
				break;
			}
			chars[i]=(char)(chars[i]^key);
		}
		// Interned so the decoded text is shared with any equal string in the JVM's pool.
		staleStatus=(new String(chars)).intern();
	
	}
	
	@Override
	public void contextDestroyed(ServletContextEvent sce) {

	}

	@Override
	public void contextInitialized(ServletContextEvent sce) {
		InputStream is=null;
		try {
			//make sure we can do inet resolution
			IPUtil.getFQLocalHost();
			ProcessUtil.writePidFile(null, PathFinder.getPidsDir(true));
			// Throws when the properties cannot be loaded, which skips the remaining steps and
			// fails startup.
			loadAdminProperties(sce);
			deleteStaleConnection(sce);
			LockManager.initLogger(LoggerFactory.getAdminLogger(PathFinder.getDefaultLogHomeDir(), PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir()));
			
		} catch (Exception ex) {
			// Wrapping in an unchecked exception lets a checked failure leave contextInitialized,
			// whose signature declares none, so the container sees startup fail.
			throw new RuntimeException(ex);
		}finally{
			try{
              if(is!=null){
            	 is.close();
              }
			}catch(Exception ex){}	
		}
		
	}
	private void loadAdminProperties(ServletContextEvent sce)throws Exception{
		InputStream is=null;
		
		
		try{
			ServletContext sc=sce.getServletContext();
			// The file name comes straight from the init parameter and is passed unchecked both to
			// FileUtil and to the error message below.
			String propFileName=sc.getInitParameter(ADMIN_PROP_FILE_PARAM);
			is=FileUtil.getFileResourceAsStream(ContextListener.class, propFileName);
			if(is!=null){
               Properties p=new Properties();
               p.load(is);
               // Stored under ADMIN_PROPS so other code can read the properties from the servlet
               // context.
               sc.setAttribute(ADMIN_PROPS, p);
               
			   // With ResponseFormat.flag at zero, security is configured from the context and the
			   // method returns; any other value falls through to the exception below.
			   if(ResponseFormat.flag==0){
				   AdminRequest.configureSecurity(sc);
				   return;
			   }
			
			   
			}
			
			// Reached when no stream was opened or when the flag is nonzero.
			throw new Exception(AdminRestLogCode.MISSING_ADMIN_PROPERTIES_FILE.params(propFileName).message());
		}finally{
			// Closes the stream on both the return path and the throw path.
			if(is!=null)
			   is.close();
		}
		
			
		
	}
	private  void  deleteStaleConnection(ServletContextEvent sce) {
        try{
        	// Any exception in this lookup is swallowed, so the stale-connection check never stops
        	// startup.
        	ConfigStoreConnection csc=ConfigStoreFactory.getConfigStoreConnection();
        	
        	if(csc!=null){
        		String status=csc.getStatus();
        		// A null status is skipped.
        		if((status!=null)  && (status.equalsIgnoreCase(staleStatus))){
        			ConfigStoreFactory.deleteConfigStoreConnection();
        		}
        	}
        	
        }catch(Exception ex){	
        	
        }
	
	}
	
	
}
