/*
 * Checks that properties loaded through one Config instance are visible through fresh instances,
 * and that a second load replaces the first file's keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void loadingSecondFileDropsKeysOfTheFirst() throws Exception {
		File first = tmp.newFile("first.properties");
		File second = tmp.newFile("second.properties");
		Files.write(first.toPath(), "only_first=1\n".getBytes("UTF-8"));
		Files.write(second.toPath(), "only_second=2\n".getBytes("UTF-8"));

		// Each load and lookup uses a new instance, so these assertions pass only when loaded
		// properties are shared across Config instances.
		new Config().setProperties(first.getPath());
		new Config().setProperties(second.getPath());

		assertNull(new Config().getPropertiesValue("only_first"));
		assertEquals("2", new Config().getPropertiesValue("only_second"));
	}
}
