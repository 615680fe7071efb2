/*
 * Loads key-value settings from log.properties in the working directory once per instance and
 * exposes them through getters and a debug printer.
 */
package logs;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class PropertiesUtil {

	private String filePath = "./log.properties";
	private Properties logAlertProperties;
	
	public PropertiesUtil() {
		logAlertProperties = new Properties();
        try {
			// If the file is missing or unreadable, the error is printed and the properties stay
			// empty, so the string getters return null and getRedisServerPort throws a
			// NumberFormatException.
			FileInputStream file = new FileInputStream(filePath);
			logAlertProperties.load(file);
	        file.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public String getESBaseUrl(){
		return logAlertProperties.getProperty("elasticsearch.url");
	}
	
	public String getRedisServerHost(){
		return logAlertProperties.getProperty("redis.server.ip");
	}
	
	public int getRedisServerPort(){
		return Integer.parseInt(logAlertProperties.getProperty("redis.server.port"));
	}
	
	public String getSaveAlertUrl(){
		return logAlertProperties.getProperty("save.alert.url");
	}
	
	public String getSaveMetricTSDBUrl(){
		return logAlertProperties.getProperty("save.tsdb.metric.url");
	}
	
	public boolean isDebugMode(){
		// Read on every call; only a value equal to "true", ignoring case, turns debug output on,
		// and a missing key leaves it off.
		return Boolean.parseBoolean(logAlertProperties.getProperty("debug.enable"));
	}
	
	public void debug(String message){
		if(isDebugMode()){
			System.out.println(message);
		}
	}
	
}
