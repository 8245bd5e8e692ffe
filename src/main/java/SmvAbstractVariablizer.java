/*
 * Expands shorthand in an SMV model file into plain SMV text. compileAbstractSmv reads the input
 * and splits it at the ABSTRACTIONS heading. It loads the named definitions after that heading as
 * properties and substitutes them into the model text until no defined name remains. Then it
 * expands range forms such as X1^3(p) and repetition forms such as X3(p) into nested X(...) or
 * Y(...) terms. The order matters: definitions may contain ranges, and ranges produce repetition
 * forms.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmvAbstractVariablizer {

	/**
	 * Marks where a repetition form starts. The trailing ".*" only makes find succeed; the form's
	 * end is found by matching parentheses, not by this pattern.
	 */
	static Pattern XXXorYYYPatern = Pattern.compile("[XY][0-9]+[(].*");
	static Pattern rangePattern = Pattern.compile("[XY][0-9]+[_^][0-9]+.*");

	/**
	 * Builds the repetition by re-wrapping the parenthesised content once per count. For X3(p),
	 * the content "(p)" becomes X((p)), then X(X((p))), then X(X(X((p)))). A count of 0 leaves
	 * just "(p)".
	 */
	private static String replaceXXXorYYY(String abstractVarialbe) {
		char type = abstractVarialbe.charAt(0);
		int firstPranthases = abstractVarialbe.indexOf('(');
		int length = abstractVarialbe.length();
		int num = Integer.parseInt(abstractVarialbe.substring(1, firstPranthases));
		String content = abstractVarialbe.substring(firstPranthases, length);
		for (int i = 0; i < num; i++) {
			content = type + "(" + content + ")";
		}
		return content;
	}

	// X1^3(...) becomes a conjunction of X1..X3, X1_3(...) a disjunction
	private static String replaceRange(String abstractVarialbe) {
		char type = abstractVarialbe.charAt(0);
		int firstPranthases = abstractVarialbe.indexOf('(');
		int length = abstractVarialbe.length();
		int indexOfSeperator = getIndexOfSeperator(abstractVarialbe);
		// Caret gives conjunction and underscore gives disjunction.
		char seperator = abstractVarialbe.charAt(indexOfSeperator) == '^'?'&':'|';
		int num1 = Integer.parseInt(abstractVarialbe.substring(1, indexOfSeperator));
		int num2 = Integer.parseInt(abstractVarialbe.substring(indexOfSeperator + 1, firstPranthases));
		String content = abstractVarialbe.substring(firstPranthases, length);
		String loop = "";
		// Each term keeps its index as a repetition count, so X1^3(p) yields
		// (X1((p)))&(X2((p)))&(X3((p)))&, which replaceAllXXXorYYY expands later.
		for (int i = num1; i <= num2; i++) {
			loop = loop + "(" + type + i + "(" + content + ")" + ")" + seperator;
		}
		// The loop always ends with a separator, so that is the last '&' or '|'; cutting just
		// before it drops only the trailing separator.
		int eos =  (Math.max(loop.lastIndexOf('&'), loop.lastIndexOf('|'))-1);
		loop = loop.substring(0, eos +1);
		return loop;
	}

	/**
	 * In a text matched by rangePattern, the first caret or underscore sits between the two
	 * numbers, before any in the content.
	 */
	private static int getIndexOfSeperator(String abstractVarialbe) {
		int indexCaret = abstractVarialbe.indexOf('^');
		int indexUnderScore = abstractVarialbe.indexOf('_');
		int i;
		if (indexCaret == -1)
			i = indexUnderScore;
		else if (indexUnderScore == -1)
			i = indexCaret;
		else i = Math.min(indexCaret, indexUnderScore);
		return i;
	}

	/**
	 * Each pass expands the first form only; forms nested in its content stay in the output and
	 * are found on later passes.
	 */
	private static String replaceAllXXXorYYY(String spec){
		while (XXXorYYYexists(spec)){
			int index1 = findFirstOccurenceOfXOrY(spec);
			int index2 = spec.substring(index1).indexOf('(') + index1;
			// Takes the form from its letter through the ')' that balances its first '(', so
			// nested parentheses stay inside.
			String abstractVar = spec.substring(index1, findClosingParenthes(spec.substring(index2)) + index2 + 1);
			String replacement = replaceXXXorYYY(abstractVar);
			spec = spec.replaceFirst(Pattern.quote(abstractVar), Matcher.quoteReplacement(replacement));
		}
		return spec;
	}

	private static String replaceRanges (String code){
		while (rangeExists(code)){
			int index1 = findFirstOccurrenceOfRange(code);
			int index2 = code.substring(index1).indexOf('(') + index1;
			String abstractVar = code.substring(index1, findClosingParenthes(code.substring(index2)) + index2 + 1);
			String replacement = replaceRange(abstractVar);
			code = code.replaceFirst(Pattern.quote(abstractVar), Matcher.quoteReplacement(replacement));
		}
		return code;
	}

	/**
	 * Expects the text to start with '('. It returns the index of the ')' that balances it;
	 * without one, charAt runs past the end and throws.
	 */
	private static int findClosingParenthes(String code) {
		int counter = 1;
		int index = 0;
		while (counter > 0){
			index ++;
			if (code.charAt(index) == '(') counter ++;
			if (code.charAt(index) == ')') counter --;
		}
		return index;
	}

	private static int findFirstOccurenceOfXOrY(String code) {
		int rv = -1;
		Matcher m = XXXorYYYPatern.matcher(code);
		if(m.find()){
			rv = m.start();
		}
		return rv;
	}

	private static int findFirstOccurrenceOfRange(String code) {
		int rv = -1;
		Matcher m = rangePattern.matcher(code);
		if(m.find()){
			rv = m.start();
		}
		return rv;
	}

	private static boolean XXXorYYYexists(String spec){
		return findFirstOccurenceOfXOrY(spec) > -1;
	}

	private static boolean rangeExists(String code) {
		return findFirstOccurrenceOfRange(code) > -1;
	}

	/**
	 * Repeats full passes over all keys so that definitions naming other keys are also expanded;
	 * each pass prints every mapping.
	 */
	private static String replaceAbstractVariables(String spec, Properties abstractVariables) throws IOException {
		String newSpec = spec;
		Set<Object> keysSet = abstractVariables.keySet();
		while (abstractVariablesExists(newSpec, keysSet)){
			for (Object key : keysSet) {
				String name = key.toString();
				String replacement = abstractVariables.getProperty(name);
				// Keys are matched as plain text and only as whole names, as in the loop condition.
				newSpec = keyPattern(name).matcher(newSpec).replaceAll(Matcher.quoteReplacement(replacement));
				System.out.println(name + "\t=\t" + replacement);
			}
		}
		return newSpec;
	}
	private static boolean abstractVariablesExists(String spec, Set<Object> keysSet) {
		boolean returnValue = false;
		for (Object k : keysSet) {
			if (keyPattern(k.toString()).matcher(spec).find()) returnValue = true;
		}
		return returnValue;
	}
	private static Pattern keyPattern(String key) {
		// The lookarounds stop a key from matching inside a longer name made of word characters,
		// '$' or '#'.
		return Pattern.compile("(?<![\\w$#])" + Pattern.quote(key) + "(?![\\w$#])");
	}

	private static void compileAbstractSmv(String inputSmvPath, String outputSmvPath) throws IOException {
		String inputSmv = SmvUtils.getFileAsString(inputSmvPath);
		int index = inputSmv.indexOf("ABSTRACTIONS");
		String abstractVariables = inputSmv.substring(index);
		// index - 1 also drops the character just before the heading, such as its preceding
		// newline.
		String spec = inputSmv.substring(0, index - 1);
		spec = replaceAbstractVariables(spec, createAbstractVariables(abstractVariables));
		spec = replaceRanges(spec);
		spec = replaceAllXXXorYYY(spec);

		SmvUtils.writeStringToFile(new File(outputSmvPath), spec);
	}

	private static Properties createAbstractVariables(String tok) throws IOException {
		File f = File.createTempFile("temp", ".txt");
		// SMV "--" comments become '#' lines, which Properties.load skips.
		SmvUtils.writeStringToFile(f, tok.replaceAll("--", "#"));
		FileInputStream fis = new FileInputStream(f);
		Properties prop = new Properties();
		try {
			prop.load(fis);
		} finally {
			fis.close();
			f.delete();
		}
		addParenthasesIfNeeded(prop);
		return prop;
	}
	private static void addParenthasesIfNeeded(Properties prop) {
		Set<Object> keySet = prop.keySet();
		for (Object key: keySet){
			String property = prop.getProperty(key.toString());
			// Wrapping keeps each expansion grouped when substituted into a larger expression, unless
			// one pair of parentheses already encloses all of it.
			if (! (property.startsWith("(") && findClosingParenthes(property) == property.length() - 1)){
				String newProp = "(" + property + ")";
				prop.setProperty(key.toString(), newProp);
			}
		}
	}
	public static void main(String[] args) throws IOException {
		String file = args[0];
		String newFile = SmvUtils.getFullPathNoEndSeparator(file)+"/"+SmvUtils.getBaseName(file)+".smv";
		compileAbstractSmv(file, newFile);

		System.out.println("done. smv saved to: " + newFile);

	}
}
