import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class Config {
    /**
     * Static, so every Config instance shares one property set, and loading a file through any
     * instance replaces the values for all of them.
     */
    private static final Properties properties = new Properties();

    /**
    * sets properties
    * @param fileName - path of conf/properties file
    * @exception IOException
    */
    public void setProperties(String fileName) throws IOException {
    	FileInputStream fileIn = null;
    	try {
	    	// Cleared once the file is open, so keys from an earlier file do not survive a reload
	    	// and a path that cannot be opened keeps them.
	        fileIn = new FileInputStream(fileName);
	    	properties.clear();
	        properties.load(fileIn);
        } catch (IOException ioe) {
        	throw ioe;
        } finally {
        	if (fileIn != null) fileIn.close();
        }
    }

    /**
    * gets properties value
    * @param key - properties key
    * @return String
    */
    public String getPropertiesValue(String key) {
        // Returns null when the key is absent.
        return properties.getProperty(key);
    }

}
