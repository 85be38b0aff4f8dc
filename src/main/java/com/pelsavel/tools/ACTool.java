/*
 * Builds autocomplete suggestions for the Java source being edited, at a given cursor position.
 * The constructor takes the text before the cursor and lets calculateScenario decide what kind of
 * completion applies: import, keyword, class name, constructor, or instance or static member. It
 * then resolves the class to inspect through ClassNavigator and loads it with Class.forName,
 * falling back to a DexClassLoader over the project's apk, which it first tries to build if the
 * apk is missing. getVars turns that class's public members or constructors, or matching class
 * names and keywords, into AcVariant entries. scenario, preDot, postDot, textPre and spaceCount
 * are set during construction and read later by getVars and AcVariant, so getVars is only
 * meaningful on a constructed instance.
 */
package com.pelsavel.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelsavel.App;
import com.pelsavel.HEditorActivity;
import com.pelsavel.controller.ClassCompiller;

import dalvik.system.DexClassLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 
 * Tool creating auto completion list of variants
 * 
 */
public class ACTool {

	/**
	 * Scenario codes returned by calculateScenario and kept in scenario; only equality is tested,
	 * and getVars branches on them.
	 */
	private static final int CASE_NOT_FOUND = 0;
	private static final int CASE_THIS_INSTANCE = 2;
	private static final int CASE_OTHER_STATIC = 3;
	private static final int CASE_OTHER_INSTANCE = 4;
	private static final int CASE_CLASS = 5;
	private static final int CASE_IMPORT = 6;
	private static final int CASE_KEYWORD = 7;
	private static final int CASE_CONSTRUCTOR = 8;

	private int scenario = CASE_NOT_FOUND;
	/**
	 * Stays null when the lib directory is empty or unreadable; it is passed to PlatformClasser
	 * for class and import lookups.
	 */
	private String platformJar;
	ClassNavigator cn;
	/**
	 * Null when neither loader finds the class; in that case every member and constructor scenario
	 * yields an empty result.
	 */
	private Class<?> editedClass;
	/**
	 * Text before the last dot of the word at the cursor, or null when the word has no dot.
	 */
	private String preDot;
	/**
	 * The part after the last dot, or the whole word when it has no dot.
	 */
	private String postDot;
	/**
	 * Starts as the text up to the cursor; calculateScenario cuts the current word off it.
	 */
	private String textPre;

	public ACTool(HEditorActivity act, String fName, String text, int position) {
		this.textPre = text.substring(0, position);
		// lastIndexOf gives -1 when there is no newline, so adding 1 starts the line at index 0.
		String lline = textPre.substring(textPre.lastIndexOf("\n") + 1);
		// Every char before the first letter adds to spaceCount, which later indents generated
		// bodies; "    foo" gives 4.
		int i = 0;
		for (; i < lline.length(); i++)
			if (Character.isLetter(lline.charAt(i)))
				break;
			else
				spaceCount++;
		// With the projects dir stripped, "MyApp/src/com/x/Main.java" leaves "MyApp" as the first
		// segment, which becomes projectName.
		String className = fName.replace(new App(act).getProjectsDir(), "");
		String projectName = "";
		if (className.indexOf("/") >= 0)
			projectName = className.substring(0, className.indexOf("/"));
		// File.list returns null when the directory does not exist, so platformJar is only set
		// when libraries are present.
		String[] libs = new File(new App(act).getLibDir()).list();
		if (libs != null && libs.length != 0) {
			SharedPreferences prefs = act.getSharedPreferences(App.PREF_BUILD, Context.MODE_PRIVATE);
			// The project's target preference is keyed by projectName plus the suffix and defaults
			// to the first lib entry; ".jar" is added when it is missing.
			platformJar = new App(act).getLibDir() + prefs.getString(projectName + App.PREF_TARGET_SUFFIX, libs[0]);
			if (!platformJar.endsWith(".jar"))
				platformJar += ".jar";
		}
		// "MyApp/src/com/x/Main.java" becomes "com.x.Main", the class of the edited file.
		className = className.replace(projectName + "/src/", "");
		className = className.replace("/", ".").replace(".java", "");
		String apkName = new App(act).getProjectsDir() + projectName + "/bin/" + projectName + ".apk";
		// Output directory for the DexClassLoader's optimized dex; listFiles returns null when it
		// is missing, and it is then created.
		File tmpDir = new File(new App(act).getStartDir() + "tmp");
		if (tmpDir.listFiles() == null)
			tmpDir.mkdirs();
		cn = new ClassNavigator(act, text, position, projectName);
		// Besides choosing the scenario, this sets preDot and postDot and shortens textPre.
		scenario = calculateScenario();
		// For the remaining scenarios className stays the edited file's class; getVars ignores
		// editedClass for import, keyword and class cases.
		if (scenario != CASE_NOT_FOUND && scenario != CASE_THIS_INSTANCE) {
			if (scenario == CASE_OTHER_STATIC)
				className = cn.expandFullClassName(preDot);
			else if (scenario == CASE_OTHER_INSTANCE) {
				// For a call result, the text before the first '(' is expanded, so "new Foo().ba"
				// with preDot "Foo()" expands "Foo"; otherwise the variable's declared type is
				// looked up.
				if (preDot.contains("("))
					className = cn.expandFullClassName(preDot.substring(0, preDot.indexOf("(")));
				else
					className = cn.expandFullClassName(getDeclaredClassForVariable(preDot));
			} else if (scenario == CASE_CONSTRUCTOR)
				className = cn.expandFullClassName(postDot);
		}
		// mark nested classes with '$'
		String[] parts = className.split("\\.");
		// An upper-case second-to-last segment is taken as an outer class: "java.util.Map.Entry"
		// becomes "java.util.Map$Entry", while "com.x.Main" is unchanged.
		StringBuilder sb = new StringBuilder();
		for (i = 0; i < parts.length; i++) {
			sb.append(parts[i]);
			if (i == parts.length - 2 && Character.isUpperCase(parts[i].charAt(0))) {
				sb.append("$");
			} else if (i < parts.length - 1)
				sb.append(".");
		}

		className = sb.toString();
		// check if apk exist
		if (!new File(apkName).exists()) {
			try {
				ClassCompiller cm = new ClassCompiller(act, fName);
				cm.check();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			// Platform and app classes resolve here; project classes fall through to the apk
			// loader, whose parent is this class's loader.
			editedClass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			// load
			DexClassLoader classLoader = new DexClassLoader(apkName, tmpDir.getAbsolutePath(), null, ACTool.class.getClassLoader());
			try {
				editedClass = classLoader.loadClass(className);
			} catch (ClassNotFoundException e1) {
				try {
					// Retries with '$' turned back to '.', for when the upper-case segment was a
					// package; on failure editedClass stays null.
					editedClass = classLoader.loadClass(className.replace('$', '.'));
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
	}

	/**
	 * Import, keyword and class cases work on names only; the other cases read editedClass.
	 */
	public AcVariant[] getVars() {
		ArrayList<AcVariant> prez = new ArrayList<AcVariant>();
		// import case
		if (scenario == CASE_IMPORT) {
			// The whole dotted text is the prefix: "import java.ut" gives preDot "java" and
			// postDot "ut", so the prefix is "java.ut".
			String[] cvs = getImportClassVariants((preDot != null ? preDot + "." : "") + postDot);
			for (String s : cvs)
				prez.add(new AcVariant(s, ""));
		}
		else if (scenario == CASE_KEYWORD) {
			// Keyword matching is a case-sensitive prefix test, unlike member matching below.
			for (String s : keywords)
				if (s.startsWith(postDot))
					prez.add(new AcVariant(s, ""));

		} else if (scenario == CASE_CLASS) {
			String cvs[] = getClassVariants(postDot);
			for (String s : cvs)
				prez.add(new AcVariant(s));
		} else {
			if (editedClass == null) {
				return new AcVariant[0];
			}
			// Suggestions repeat the receiver so the whole word is replaced: preDot "list" and a
			// one-parameter method "add" give "list.add(p0)".
			String toInsert = preDot != null ? preDot + "." : "";
			if (scenario == CASE_THIS_INSTANCE || scenario == CASE_OTHER_INSTANCE) {
				// getMethods and getFields return public members, inherited ones included;
				// matching is a case-insensitive prefix, and an empty postDot lists everything.
				Method[] mm = editedClass.getMethods();
				for (int i = 0; i < mm.length; i++) {
					if (postDot != null && postDot.length() > 0) {
						if (mm[i].getName().toLowerCase().startsWith(postDot.toLowerCase()))
							prez.add(new AcVariant(mm[i], toInsert + mm[i].getName() + getParamPlaceholders(mm[i])));
					} else
						prez.add(new AcVariant(mm[i], toInsert + mm[i].getName() + getParamPlaceholders(mm[i])));
				}
				Field[] ff = editedClass.getFields();
				for (int i = 0; i < ff.length; i++) {
					if (postDot != null && postDot.length() > 0) {
						if (ff[i].getName().toLowerCase().startsWith(postDot.toLowerCase()))
							prez.add(new AcVariant(ff[i], toInsert + ff[i].getName()));
					} else
						prez.add(new AcVariant(ff[i], toInsert + ff[i].getName()));
				}
			} else if (scenario == CASE_OTHER_STATIC) { // static case
				// Same matching as the instance case, but only static members are kept.
				Method[] mm = editedClass.getMethods();
				for (int i = 0; i < mm.length; i++) {
					if (postDot != null && postDot.length() > 0) {
						if (mm[i].getName().toLowerCase().startsWith(postDot.toLowerCase()))
							if (Modifier.isStatic(mm[i].getModifiers()))
								prez.add(new AcVariant(mm[i], toInsert + mm[i].getName() + getParamPlaceholders(mm[i])));
					} else {
						if (Modifier.isStatic(mm[i].getModifiers()))
							prez.add(new AcVariant(mm[i], toInsert + mm[i].getName() + getParamPlaceholders(mm[i])));
					}
				}
				Field[] ff = editedClass.getFields();
				for (int i = 0; i < ff.length; i++) {
					if (postDot != null && postDot.length() > 0) {
						if (ff[i].getName().toLowerCase().startsWith(postDot.toLowerCase()))
							if (Modifier.isStatic(ff[i].getModifiers()))
								prez.add(new AcVariant(ff[i], toInsert + ff[i].getName()));
					} else {
						if (Modifier.isStatic(ff[i].getModifiers()))
							prez.add(new AcVariant(ff[i], toInsert + ff[i].getName()));
					}
				}
			} else if (scenario == CASE_CONSTRUCTOR) {
				// An interface gets one variant with no parameters whose body stubs its methods; a
				// class gets one variant per public constructor.
				if (editedClass.isInterface())
					prez.add(new AcVariant(null, editedClass));
				else {
					Constructor<?>[] cs = editedClass.getConstructors();
					for (Constructor<?> c : cs)
						prez.add(new AcVariant(c, editedClass));
				}
			}
		}
		AcVariant[] rez = new AcVariant[prez.size()];
		for (int i = 0; i < prez.size(); i++)
			rez[i] = prez.get(i);
		return rez;
	}

	/**
	 * Field initializers run before the constructor body, so this starts at 0 before the
	 * constructor's counting loop adds to it.
	 */
	int spaceCount = 0;

	/**
	 * One placeholder per parameter: two parameters give "(p0, p1)", none gives "()".
	 */
	private String getParamPlaceholders(Method m) {
		int c = m.getParameterTypes().length;
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		for (int i = 0; i < c; i++) {
			sb.append("p" + i);
			if (i < c - 1)
				sb.append(", ");
		}
		sb.append(")");
		return sb.toString();
	}
	/**
	 * One suggestion: label is the completion text, detail the signature or full class name, body
	 * an optional anonymous-class body, and needImport tells whether an import should be added. As
	 * an inner class it reads spaceCount, cn and textPre of its ACTool.
	 */
	public class AcVariant {
		private String label;
		private String detail;
		private boolean needImport; // true: add import class
		private String body;

		/**
		 * For a constructor taking String and int on class Foo, label is "Foo(p0, p1)" and detail
		 * "Foo(String arg0, int arg1)"; stubs are indented spaceCount + 8 and the closing brace
		 * spaceCount.
		 */
		public AcVariant(Constructor<?> c, Class<?> cls) {
			StringBuilder sbl = new StringBuilder();
			StringBuilder sbd = new StringBuilder();
			StringBuilder sbb = new StringBuilder();
			Class[] pts = new Class[0];
			if (c != null)
				pts = c.getParameterTypes();
			sbl.append(cls.getSimpleName());
			sbd.append(cls.getSimpleName());
			sbl.append("(");
			sbd.append("(");
			sbb.append("{\n");
			StringBuilder spc = new StringBuilder();
			for (int i = 0; i < spaceCount + 8; i++)
				spc.append(" ");
			StringBuilder spc0 = new StringBuilder();
			for (int i = 0; i < spaceCount; i++)
				spc0.append(" ");
			for (int i = 0; i < pts.length; i++) {
				Class<?> s = pts[i];
				sbd.append(s.getSimpleName()).append(" arg").append(i);
				sbl.append("p").append(i);
				if (i < pts.length - 1) {
					sbd.append(", ");
					sbl.append(", ");
				}
			}
			sbl.append(")");
			sbd.append(")");
			this.label = sbl.toString();
			this.detail = sbd.toString();
			// add body
			Method[] mm = cls.getMethods();
			for (Method m : mm) {
				// For an interface every public method gets a stub; for a class only its abstract
				// public methods do.
				if (cls.isInterface() || Modifier.isAbstract(m.getModifiers())) {
					sbb.append(spc.toString()).append("@Override\n");
					int mods = m.getModifiers();
					sbb.append(spc.toString());
					if (Modifier.isPublic(mods))
						sbb.append("public ");
					if (Modifier.isProtected(mods))
						sbb.append("protected ");
					sbb.append(m.getReturnType().getSimpleName()).append(" ");
					sbb.append(m.getName());
					sbb.append("(");
					Class[] ps = m.getParameterTypes();
					for (int i = 0; i < ps.length; i++) {
						Class<?> t = ps[i];
						sbb.append(t.getSimpleName()).append(" arg").append(i);
						if (i < ps.length - 1) {
							sbb.append(", ");
						}
					}
					sbb.append(") {\n");
					sbb.append(spc).append("//TODO:implemetation\n");
					sbb.append(spc).append("}\n");
				}
			}
			sbb.append(spc0).append("}");
			// With no stubs the body is "{\n" plus spc0 plus "}", exactly spc0 + 3 chars, so body
			// is only kept when at least one stub was written.
			if (sbb.length() > spc0.length() + 3)
				this.body = sbb.toString();
		}

		public AcVariant(Method m, String label) {
			this.label = label;
			this.detail = expandMethodSignature(m);
		}

		public AcVariant(Field f, String label) {
			this.label = label;
			this.detail = expandFieldSignature(f);
		}

		public AcVariant(String fullClassName) {
			// The label is the simple name, so "android.widget.Button" shows as "Button"; an
			// import is needed unless that exact name is among the imports in the shortened
			// textPre.
			this.label = fullClassName.substring(fullClassName.lastIndexOf(".") + 1);
			this.detail = fullClassName;
			ArrayList<String> ci = cn.getCurrImports(textPre);
			if (!ci.contains(fullClassName))
				needImport = true;
		}

		public AcVariant(String label, String detail) {
			this.label = label;
			this.detail = detail;
		}

		public String getLabel() {
			return label;
		}

		public String getDetail() {
			return detail;
		}

		/**
		 * @return the body
		 */
		public String getBody() {
			// Gives "" when no stub body was generated.
			return body == null ? "" : body;
		}

		/**
		 * For a method boolean add(Object) this gives "boolean add (Object arg0)", with a space
		 * before the parenthesis.
		 */
		private String expandMethodSignature(Method m) {
			StringBuilder sb = new StringBuilder();
			String returnType = m.getReturnType().getSimpleName();
			Class[] paramTypes = m.getParameterTypes();
			sb.append(returnType).append(" ").append(m.getName()).append(" (");
			for (int i = 0; i < paramTypes.length; i++) {
				Class<?> type = paramTypes[i];
				sb.append(type.getSimpleName()).append(" arg").append(i);
				if (i < paramTypes.length - 1)
					sb.append(", ");
			}
			sb.append(")");
			return sb.toString();
		}

		/**
		 * Built from label, so a receiver prefix shows too: type int with label "p.x" gives "int
		 * p.x".
		 */
		private String expandFieldSignature(Field f) {
			StringBuilder sb = new StringBuilder();
			String type = f.getType().getSimpleName();
			sb.append(type).append(" ").append(label);
			return sb.toString();
		}

		/**
		 * @return the needImport
		 */
		public boolean isNeedImport() {
			return needImport;
		}

	}

	/**
	 * Walks back from the cursor to whitespace, an unclosed '(' or the start of the text, splitting
	 * the word at its last dot. "foo.ba" gives preDot "foo" and postDot "ba"; "a.b.c" gives "a.b"
	 * and "c"; "new Foo().ba" gives "Foo()" and "ba".
	 * It also cuts textPre to end before that word, and every later use of textPre sees the
	 * shortened text.
	 */
	private int calculateScenario() {
		// Character.isWhitespace is false for non-breaking spaces, so they are turned into plain
		// spaces to end the word there.
		textPre = textPre.replace('\u00A0', ' ');
		if (textPre.length() > 0) {
			char c = textPre.charAt(textPre.length() - 1);
			boolean dotFound = false;
			StringBuilder part = new StringBuilder();
			// Counts ')' minus '(' seen going backwards, so in "foo(bar).ba" the '(' after "foo"
			// does not stop the walk, while an unmatched '(' does.
			int depth = 0;
			while (true) {
				// Each pass removes the last char from textPre; c holds that removed char.
				textPre = textPre.substring(0, textPre.length() - 1);
				if (')' == c)
					depth++;
				else if ('(' == c)
					depth--;
				// Only the last dot splits; earlier dots stay in part, so "a.b.c" keeps "a.b"
				// whole.
				if (!dotFound && '.' == (c)) {
					dotFound = true;
					postDot = part.reverse().toString();
					part = new StringBuilder();
				} else
					part.append(c);
				if (textPre.length() == 0 || Character.isWhitespace((c = textPre.charAt(textPre.length() - 1))) || ('(' == (c) && depth < 1))
					break;
			}
			// part was filled backwards and is reversed; with no dot the whole word is postDot and
			// preDot stays null.
			if (postDot == null)
				postDot = part.reverse().toString();
			else
				preDot = part.reverse().toString();
			// test if constructor
			String mn;
			// A constructor is assumed when the text between the line start and the last space
			// ends in " new" or "(new", as in "Foo f = new Fo", but not on a call's result, as in
			// "Foo f = new Foo().ba".
			int bs = textPre.lastIndexOf("\n") + 1;
			int ls = textPre.lastIndexOf(" ");
			if (ls > bs && (preDot == null || !preDot.endsWith(")"))) {
				mn = textPre.substring(bs, ls).trim();
				if (mn.endsWith(" new") || mn.endsWith("(new"))
					return CASE_CONSTRUCTOR;
			}
			String line = textPre.substring(textPre.lastIndexOf("\n") + 1);
			if (line.trim().startsWith("import"))
				return CASE_IMPORT;
			// A receiver that starts lower case or ends with ')' is an instance and anything else
			// a class for static access: "list.ad" is instance, "Math.ab" static.
			if (preDot != null) {
				if ("this".equals(preDot))
					return CASE_THIS_INSTANCE;
				else if (preDot.length() == 0) // a dot after whitespace, nothing to complete on
					return CASE_NOT_FOUND;
				else if (preDot.endsWith(")") || Character.isLowerCase(preDot.charAt(0)))
					return CASE_OTHER_INSTANCE;
				else
					return CASE_OTHER_STATIC;
			} else if (postDot != null) {
				// With no dot, an upper-case start means a class name, a keyword prefix a keyword,
				// and anything else members of the edited class.
				if (Character.isUpperCase(postDot.charAt(0)))
					return CASE_CLASS;
				else if (isKeywordPart(postDot))
					return CASE_KEYWORD;
				else
					return CASE_THIS_INSTANCE;
			} else
				return CASE_THIS_INSTANCE;
		} else
			return CASE_NOT_FOUND;

	}

	/**
	 * True when any keyword starts with part; an empty part matches the first keyword.
	 */
	private boolean isKeywordPart(String part) {
		boolean rez = false;
		for (String s : keywords)
			if (s.startsWith(part)) {
				rez = true;
				break;
			}
		return rez;
	}

	/**
	 * Project classes come first; the first whose name ends with "." plus cPart, ignoring case, is
	 * returned alone, otherwise every name containing that text is.
	 */
	private String[] getClassVariants(String cPart) {
		ArrayList<String> rez = cn.getProjectClasses();
		rez.addAll(PlatformClasser.getInstance(platformJar).getPlatformClasses());
		for (String cc : rez)
			if (cc.toLowerCase().endsWith("." + cPart.toLowerCase())) {
				String[] rr = new String[1];
				rr[0] = cc;
				return rr;
			}
		ArrayList<String> rrez = new ArrayList<String>();
		for (String cc : rez) {
			if (cc.toLowerCase().contains("." + cPart.toLowerCase()))
				rrez.add(cc);
		}
		String[] rr = new String[rrez.size()];
		for (int i = 0; i < rrez.size(); i++)
			rr[i] = rrez.get(i);
		return rr;

	}

	/**
	 * A case-insensitive prefix test on full class names, project classes first.
	 */
	private String[] getImportClassVariants(String part) {
		ArrayList<String> rez = cn.getProjectClasses();
		rez.addAll(PlatformClasser.getInstance(platformJar).getPlatformClasses());
		String[] rr;
		ArrayList<String> rrez = new ArrayList<String>();
		for (String cc : rez) {
			if (cc.toLowerCase().startsWith(part.toLowerCase())) {
				rrez.add(cc);
			}
		}
		rr = new String[rrez.size()];
		for (int i = 0; i < rrez.size(); i++)
			rr[i] = rrez.get(i);
		return rr;

	}

	/**
	 * Takes the last line above the cursor holding "Type var" followed by a space, comma or '='.
	 * Returns that Type, after any modifiers, or null when no line matches.
	 */
	private String getDeclaredClassForVariable(String var) {
		String text = textPre.replace('\u00A0', ' ');
		// Needs whitespace before an upper-case type, a lazy run to whitespace, the name, then
		// space, comma or '='; in "    List<String> items = x" with var "items" the match gives
		// "List<String>".
		Pattern re = Pattern.compile("\\s\\p{Lu}.*?\\s" + Pattern.quote(var) + "[\\s, =]");
		ArrayList<String> sb = new ArrayList<String>();
		BufferedReader br = new BufferedReader(new StringReader(text));
		String line;
		int curr = 0;
		// curr adds each line's length plus its newline, ending once the text is consumed; a null
		// line also ends the loop.
		do {
			try {
				line = br.readLine();
				if (line == null)
					break;
				curr += line.length() + 1;
				Matcher m = re.matcher(line);
				if (m.find())
					sb.add(m.group().trim());
			} catch (Exception e) {
				e.printStackTrace();
			}
		} while (curr < text.length());
		String s = null;
		if (sb.size() > 0) {
			// The last match is used, the declaration nearest above the cursor.
			String s1 = sb.get(sb.size() - 1);
			s = s1.split("\\s")[0];
		}
		return s;
	}

	/**
	 * Built-in java keywords
	 */
	public static String[] keywords = new String[] { "class", "interface", "final", "static", "extends", "implements", "protected",
			"private", "public", "import", "package", "case", "new", "super", "this", "return", "for", "while", "if", "do", "abstract",
			"continue", "break", "switch", "assert", "default", "goto", "synchronized", "throw", "throws", "instanceof", "transient", "try",
			"catch", "finally", "strictfp", "volatile", "const", "native" };
}
