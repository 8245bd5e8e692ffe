/*
 * Tests SmvAbstractVariablizer by writing a spec to a file, running its main method on that path,
 * and comparing the text it writes beside the input. The expected outputs show that definitions
 * after the ABSTRACTIONS line replace whole names in the specs and are dropped from the output.
 * They also show that Xn and Yn nest n operators, that a^b joins counts a to b with &, and that
 * a_b joins them with |.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SmvAbstractVariablizerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The output path is the input path with ".smv" appended, so spec.txt is read back from
	 * spec.txt.smv.
	 */
	private static String compile(File input, String text) throws Exception {
		Files.writeString(input.toPath(), text);
		SmvAbstractVariablizer.main(new String[] { input.getPath() });
		return Files.readString(new File(input.getPath() + ".smv").toPath());
	}

	private String compile(String text) throws Exception {
		return compile(new File(folder.getRoot(), "spec.txt"), text);
	}

	@Test
	public void substitutesAbstractionsAndExpandsOperators() throws Exception {
		// The definition of busy uses ready, so its substitution carries the expanded (a & b)
		// inside extra parentheses.
		String smv = compile("MODULE main\n"
				+ "LTLSPEC G (ready -> X2(a))\n"
				+ "LTLSPEC G (X1^3(busy) | Y1_2(c))\n"
				+ "ABSTRACTIONS\n"
				+ "-- abstract variables\n"
				+ "ready = a & b\n"
				+ "busy = ready | c\n");
		assertEquals("MODULE main\n"
				+ "LTLSPEC G ((a & b) -> X(X((a))))\n"
				+ "LTLSPEC G ((X(((((a & b) | c)))))&(X(X(((((a & b) | c))))))&(X(X(X(((((a & b) | c))))))) | (Y(((c))))|(Y(Y(((c))))))", smv);
	}

	@Test
	public void expandsNestedRangesAndRangesBeforeRepeats() throws Exception {
		String smv = compile("LTLSPEC X1^2(Y1_2(p))\n"
				+ "LTLSPEC X2(Y1^2(q))\n"
				+ "ABSTRACTIONS\n");
		// Each operator in a repeat or range wraps a full copy of the inner range's expansion.
		assertEquals("LTLSPEC (X((((Y(((p))))|(Y(Y(((p)))))))))&(X(X((((Y(((p))))|(Y(Y(((p))))))))))\n"
				+ "LTLSPEC X(X(((Y(((q))))&(Y(Y(((q))))))))", smv);
	}

	@Test(timeout = 10000)
	public void substitutesWholeNamesLiterallyAndKeepsDefinitionsGrouped() throws Exception {
		// ready stays unchanged although it contains the name a, and names holding brackets or $
		// are still matched.
		String smv = compile("LTLSPEC G (a -> ready)\n"
				+ "LTLSPEC G (!idle & ok[1])\n"
				+ "LTLSPEC X2(cost)\n"
				+ "ABSTRACTIONS\n"
				+ "a = p | q\n"
				+ "idle = (a) | b\n"
				+ "ok[1] = x\n"
				+ "cost = c$1\n");
		assertEquals("LTLSPEC G ((p | q) -> ready)\n"
				+ "LTLSPEC G (!(((p | q)) | b) & (x))\n"
				+ "LTLSPEC X(X(((c$1))))", smv);
	}

	@Test(expected = IOException.class)
	public void reportsAnOutputThatCannotBeWritten() throws Exception {
		File input = folder.newFile("spec.txt");
		Files.writeString(input.toPath(), "LTLSPEC p\nABSTRACTIONS\n");
		// A folder at the output path makes writing fail, and main must let the IOException
		// escape.
		folder.newFolder("spec.txt.smv");
		SmvAbstractVariablizer.main(new String[] { input.getPath() });
	}

	@Test
	public void keepsAUserFileNamedTemp() throws Exception {
		// The file sits in the working directory and must keep its content after a run.
		File user = new File("temp.txt");
		try {
			Files.writeString(user.toPath(), "keep");
			compile("LTLSPEC p\nABSTRACTIONS\nq = r\n");
			assertEquals("keep", Files.readString(user.toPath()));
		} finally {
			user.delete();
		}
	}

	@Test
	public void writesBesideAFileNamedWithoutAFolder() throws Exception {
		// A relative name with no parent folder must still get its output written beside it.
		File input = new File("bare-name-test.txt");
		try {
			assertEquals("LTLSPEC X(X((p)))", compile(input, "LTLSPEC X2(p)\nABSTRACTIONS\n"));
		} finally {
			input.delete();
			new File(input.getPath() + ".smv").delete();
		}
	}
}
