/*
 * Compiles Jasper's generated servlet source by running the JDK's javax.tools compiler on that
 * file, with the stored settings as javac options and the scratch dir as output. A null result
 * from compile means success; otherwise each ERROR diagnostic becomes a JavacErrorDetail.
 */
package org.apache.jasper.compiler;

// Stand-in for the JSR 199 (javax.tools) compiler adapter of the GlassFish JSP engine: Jasper's
// Compiler loads it by this name, but the jsp-2.1-glassfish jar leaves it out. It compiles the
// generated servlet source with the JDK's own compiler.

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.apache.jasper.JasperException;
import org.apache.jasper.JspCompilationContext;

public class Jsr199JavaCompiler implements JavaCompiler {
    private JspCompilationContext ctxt;
    private List<File> classPath = Collections.emptyList();
    private String extdirs;
    private boolean debug;
    private String sourceVM = "1.8";
    private String targetVM = "1.8";
    private String javaFileName;
    private String javaEncoding = "UTF-8";

    public void init(JspCompilationContext ctxt, ErrorDispatcher errDispatcher, boolean suppressLogging) {
        this.ctxt = ctxt;
    }

    public void setClassPath(List<File> classPath) {
        this.classPath = classPath;
    }

    public void setExtdirs(String extdirs) {
        this.extdirs = extdirs;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setSourceVM(String sourceVM) {
        this.sourceVM = atLeast8(sourceVM);
    }

    public void setTargetVM(String targetVM) {
        this.targetVM = atLeast8(targetVM);
    }

    /**
     * Jasper asks for 1.5, which the JDK's compiler no longer takes.
     */
    private static String atLeast8(String vm) {
        return vm.startsWith("1.") && vm.compareTo("1.8") < 0 ? "1.8" : vm;
    }

    public Writer getJavaWriter(String javaFileName, String javaEncoding) throws JasperException {
        this.javaFileName = javaFileName;
        this.javaEncoding = javaEncoding;
        try {
            return new OutputStreamWriter(new FileOutputStream(javaFileName), javaEncoding);
        } catch (IOException e) {
            throw new JasperException(e);
        }
    }

    public void doJavaFile(boolean keep) {
        if (!keep) {
            new File(javaFileName).delete();
        }
    }

    public long getClassLastModified() {
        return new File(ctxt.getClassFileName()).lastModified();
    }

    /**
     * This is empty in this stub because javac has already written the class to the scratch dir.
     * GlassFish's adapter instead keeps the source and class bytes in memory and writes the class
     * file in this call.
     */
    public void saveClassFile(String className, String classFileName) {
        // javac writes the class file to the output dir itself
    }

    public JavacErrorDetail[] compile(String className, Node.Nodes pageNodes) throws JasperException {
        javax.tools.JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        if (javac == null) {
            throw new JasperException("no Java compiler: JSPs need a JDK, not a JRE");
        }
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
        StandardJavaFileManager fm = javac.getStandardFileManager(diagnostics, null, null);
        List<String> opts = new ArrayList<String>();
        StringBuilder cp = new StringBuilder();
        for (File f : classPath) {
            if (cp.length() > 0) {
                cp.append(File.pathSeparator);
            }
            cp.append(f.getPath());
        }
        opts.add("-classpath");
        opts.add(cp.toString());
        opts.add("-d");
        opts.add(ctxt.getOptions().getScratchDir().getPath());
        opts.add("-encoding");
        opts.add(javaEncoding);
        opts.add("-source");
        opts.add(sourceVM);
        opts.add("-target");
        opts.add(targetVM);
        opts.add("-nowarn");
        if (debug) {
            opts.add("-g");
        }
        if (extdirs != null && !isModularJdk()) {
            opts.add("-extdirs");
            opts.add(extdirs);
        }
        Iterable<? extends JavaFileObject> units = fm.getJavaFileObjects(new File(javaFileName));
        boolean ok = javac.getTask(null, fm, diagnostics, opts, null, units).call();
        try {
            fm.close();
        } catch (IOException e) {
            // nothing left to release
        }
        if (ok) {
            return null;
        }
        List<JavacErrorDetail> errors = new ArrayList<JavacErrorDetail>();
        for (Diagnostic<? extends JavaFileObject> d : diagnostics.getDiagnostics()) {
            if (d.getKind() == Diagnostic.Kind.ERROR) {
                errors.add(ErrorDispatcher.createJavacError(javaFileName, pageNodes,
                        new StringBuffer(d.getMessage(Locale.getDefault())), (int) d.getLineNumber()));
            }
        }
        return errors.toArray(new JavacErrorDetail[errors.size()]);
    }

    private static boolean isModularJdk() {
        return !System.getProperty("java.specification.version").startsWith("1.");
    }
}
