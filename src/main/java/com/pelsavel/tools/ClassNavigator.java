/*
 * Takes the word at the cursor of a Java source text and resolves it to a fully qualified class
 * name. It tries the text's imports, then the project's own sources, then the classes of the
 * project's platform jar. If a source file exists for the class under the project's src, it is
 * opened in HEditorActivity. Otherwise the Android reference page is opened in a browser when a
 * network is active, and a toast is shown in every other case.
 */
package com.pelsavel.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.Toast;

import com.pelsavel.App;
import com.pelsavel.HEditorActivity;
import com.pelsavel.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedList;

public class ClassNavigator
{
    private String projectName;
    private String platformJar;
    private String text;
    private int pos;
    private Activity act;


    public ClassNavigator(Activity act, String text, int pos, String projectName)
    {
        this.act = act;
        this.text = text;
        this.pos = pos;
        this.projectName = projectName;

        // platformJar is set only when the lib directory has entries; otherwise it stays null. The
        // project's saved target is used, or else the first entry without ".jar". For example,
        // with ["android-17.jar"] and nothing saved, it becomes <libDir>android-17.jar.
        String[] libs = new File(new App(act).getLibDir()).list();
        if (libs != null && libs.length != 0)
        {
            SharedPreferences sp = act.getSharedPreferences(App.PREF_BUILD, Context.MODE_PRIVATE);
            platformJar = new App(act).getLibDir() + sp.getString(projectName + App.PREF_TARGET_SUFFIX, libs[0].replace(".jar", "")) + ".jar";
        }
    }

    public void goTo()
    {
        String name = expandFullClassName(findWord());
        if (name.length() == 0)
        {
            Toast.makeText(act, R.string.msg_noprojectclass, Toast.LENGTH_SHORT).show();
        }
        else
        {
            // The dotted name maps to a path, e.g. "com.foo.Bar" becomes
            // <projects>/<project>/src/com/foo/Bar.java.
            String fileName = new App(act).getProjectsDir() + projectName + "/src/" + name.replace(".", "/") + ".java";
            if (new File(fileName).exists())
            {
                Intent intent = new Intent(act, HEditorActivity.class);
                intent.putExtra(HEditorActivity.FILE_NAME, fileName);
                act.startActivity(intent);
            }
            else
            {
                if (isNetworkAvailable())
                {
                    String url = "http://developer.android.com/reference/" + name.replace(".", "/") + ".html";
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    act.startActivity(i);
                }
                else
                {
                    Toast.makeText(act, R.string.msg_noprojectclass, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Grows a word outward from pos over letters only, so digits and underscores end it. In "new
     * Foo2()" with pos 5, the left scan stops on the space at 3 and the right scan stops on '2' at
     * 7, which gives "Foo". With pos on a non-letter, both scans stop at once and the result is
     * "".
     */
    private String findWord()
    {
        // Clamped so the left scan can start when pos equals the text length, as a cursor at the
        // end would.
        int posLeft = Math.min(pos, text.length() - 1);
        while (posLeft >= 0)
        {
            char left = text.charAt(posLeft);
            if (!Character.isLetter(left)) break;
            posLeft--;
        }
        int posRight = pos;
        while (posRight < text.length())
        {
            char right = text.charAt(posRight);
            if (!Character.isLetter(right)) break;
            posRight++;
        }
        // posLeft rests on the first non-letter, or -1 at the start of the text, hence the +1.
        return posLeft + 1 <= posRight
                ? text.substring(posLeft + 1, posRight)
                : "";
    }

    /**
     * Matching ignores case and needs a "." before the name. Each source is checked first for
     * names ending with the word and then for names containing it, so "Str" can resolve to
     * java.lang.String. Among platform classes, the first one ending with the word wins, then the
     * first one containing it; "" means no match.
     */
    public String expandFullClassName(String searchName)
    {
        if (searchName == null) return "";

        if (searchName.length() == 0) return searchName;

        ArrayList<String> imports = getCurrImports(text);
        for (String s: imports)
            if (s != null && s.toLowerCase().endsWith("." + searchName.toLowerCase()))
                return s;

        for (String s: imports)
            if (s.toLowerCase().contains("." + searchName.toLowerCase()))
                return s;

        ArrayList<String> result = getProjectClasses();
        for (String s: result)
            if (s.toLowerCase().endsWith("." + searchName.toLowerCase()))
                return s;

        for (String s: result)
            if (s.toLowerCase().contains("." + searchName.toLowerCase()))
                return s;

        // The platform list comes from PlatformClasser for the jar chosen in the constructor.
        ArrayList<String> classNames = PlatformClasser.getInstance(platformJar).getPlatformClasses();
        ArrayList<String> result2 = new ArrayList<String>();

        for (String classname: classNames)
        {
            if (classname.toLowerCase().contains("." + searchName.toLowerCase()))
            {
                result2.add(classname);
            }
        }
        for (String s: result2)
            if (s.toLowerCase().endsWith("." + searchName.toLowerCase()))
                return s;

        if (result2.size() > 0)
            return result2.get(0);

        return "";
    }

    /**
     * Starts with common java.lang classes, which need no import, then adds each trimmed line
     * starting with "import", cut between "import " and the first ';'. For example, "import
     * android.os.Bundle;" gives "android.os.Bundle".
     */
    public ArrayList<String> getCurrImports(String curText)
    {
        ArrayList<String> result = new ArrayList<String>();
        result.add("java.lang.String");
        result.add("java.lang.Object");
        result.add("java.lang.Boolean");
        result.add("java.lang.Character");
        result.add("java.lang.Integer");
        result.add("java.lang.Long");
        result.add("java.lang.Float");
        result.add("java.lang.Double");
        result.add("java.lang.StringBuffer");
        result.add("java.lang.Math");
        result.add("java.lang.ClassLoader");
        result.add("java.lang.Process");
        result.add("java.lang.Runtime");
        result.add("java.lang.SecurityManager");
        result.add("java.lang.System");
        result.add("java.lang.Thread");
        result.add("java.lang.Exception");

        // trim does not remove non-breaking spaces, so they are turned into plain spaces first.
        curText = curText.replace('\u00A0', ' ');
        BufferedReader br = new BufferedReader(new StringReader(curText));

        try
        {
            String str;
            do
            {
                str = br.readLine();
                if (str != null)
                {
                    str = str.trim();
                    if (str.startsWith("import"))
                    {
                        // A line without ';' makes substring throw. The catch below prints it, and
                        // the imports collected up to that line are returned.
                        String importStr = str.substring("import ".length(), str.indexOf(";")).trim();
                        result.add(importStr);
                    }
                }
            } while (str != null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Walks src breadth-first and turns each .java path into a dotted name cut after the first
     * "/src/" in the absolute path. A nested file such as src/com/a/B.java gives "com.a.B". A file
     * directly in src keeps a leading dot, e.g. ".Main", which still matches the endsWith(".main")
     * checks.
     */
    public ArrayList<String> getProjectClasses()
    {
        String projectSrcDir = new App(act).getProjectsDir() + projectName + "/src/";
        ArrayList<String> rez = new ArrayList<String>();
        LinkedList<File> queue = new LinkedList<File>();

        File f = new File(projectSrcDir);
        File[] items = f.listFiles();
        // A missing or unreadable src directory gives an empty list.
        if (items == null) return rez;
        for (File cf: items)
        {
            if (cf.isDirectory())
            {
                queue.add(cf);
            }
            else
            {
                if (cf.getName().endsWith(".java"))
                {
                    String s = cf.getAbsolutePath();
                    rez.add(s.substring(s.indexOf("/src/") + "/src".length(), s.lastIndexOf(".")).replace("/", "."));
                }
            }
        }

        while (!queue.isEmpty())
        {
            f = queue.poll();
            for (File cf: f.listFiles())
            {
                if (cf.isDirectory())
                {
                    queue.add(cf);
                }
                else
                {
                    if (cf.getName().endsWith(".java"))
                    {
                        String s = cf.getAbsolutePath();
                        rez.add(s.substring(s.indexOf("/src/") + "/src/".length(), s.lastIndexOf(".")).replace("/", "."));
                    }
                }
            }
        }

        return rez;
    }

    /**
     * Returns true whenever an active network exists, without checking whether it is connected.
     */
    private boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager)act.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }
}
