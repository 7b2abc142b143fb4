/*
 * Writes one log call to an SLF4J logger at debug, info, warn or error, optionally prefixing the
 * format with the clock time of a given millisecond timestamp. One static flag turns the prefix on
 * or off for every caller; AsyncSlf4jLoggerFactory sets it during initialize.
 */
package com.app.common.logger;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;

public class AsyncLogger {
	static private boolean writeTime = false;
	
	static public boolean isWriteTime() {
		return writeTime;
	}


	static public void setWriteTime(boolean writeTime) {
		AsyncLogger.writeTime = writeTime;
	}


	/**
	 * The args array picks the call: null passes ex as the throwable, an empty array logs the
	 * format alone, and a non-empty array fills placeholders and ignores ex. The other three
	 * levels follow the same rules.
	 */
	static public void debug(Logger logger, String format, Throwable ex,Object[] args, long time){  
		if(writeTime){
	    	String formattedTime=formatTime(time); 
			format=formattedTime+format;
		}
		if( args != null) {
			if(args.length==0){
				logger.debug(format);
			}else{
				logger.debug(format, args);
			}
		}else{
			logger.debug(format,ex);
		}
    } 	

    /**
     * Each call makes its own formatter, so no formatter is shared between threads; the pattern
     * ends in a space that separates the time from the message.
     */
    static private String formatTime(long time){
    	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS ");
    	String formattedTime=sdf.format(new Date(time)); 
    	return formattedTime; 
    }

	
	static public void info(Logger logger, String format, Throwable ex,Object[] args, long time){  
		if(writeTime){
	    	String formattedTime=formatTime(time); 
			format=formattedTime+format;
		}
		if( args != null) {
			if(args.length==0){
				logger.info(format);
			}else{
				logger.info(format, args);
			}
		}else{
			logger.info(format,ex);
		}
    } 	

	static public void warn(Logger logger, String format, Throwable ex,Object[] args, long time){  
		if(writeTime){
	    	String formattedTime=formatTime(time); 
			format=formattedTime+format;
		}
		if( args != null) {
			if(args.length==0){
				logger.warn(format);
			}else{
				logger.warn(format, args);
			}
		}else{
			logger.warn(format,ex);
		}
    } 
	
	static public void error(Logger logger, String format, Throwable ex,Object[] args, long time){  
		if(writeTime){
	    	String formattedTime=formatTime(time); 
			format=formattedTime+format;
		}
		if( args != null) {
			if(args.length==0){
				logger.error(format);
			}else{
				logger.error(format, args);
			}
		}else{
			logger.error(format,ex);
		}
    } 

}
