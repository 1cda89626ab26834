/*
 * Stand-in for the game engine (host program): replaces the loading of the engine's native
 * libraries. It loads the stand-in library built from stubs/native (hypeengine.c) and binds every
 * native method of the project's classes to that library's plain answer for its return type, so
 * the Java code runs with its classes untouched.
 *
 * The library comes from the system property hype.engine.lib (an absolute path), else from
 * System.loadLibrary("hypeengine") on java.library.path. The classes are found by reading the
 * class files under com/zalvator/ in the class-path entry (a directory or a jar) that holds
 * GTASA.class; a method counts when its access flags carry ACC_NATIVE.
 */
package com.rockstargames.oswrapper;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public final class NativeHost {

    /** System property naming the stand-in library file. */
    public static final String LIBRARY_PROPERTY = "hype.engine.lib";
    /** Class that marks the class-path entry to scan. */
    private static final String ANCHOR = "com/zalvator/game/GTASA.class";
    /** Package folder whose classes get their native methods bound. */
    private static final String PREFIX = "com/zalvator/";
    private static final int ACC_NATIVE = 0x0100;

    private static boolean loaded;
    private static boolean installed;

    private NativeHost() {}

    /**
     * Binds the native methods of the project's classes once per class loader. A missing library
     * or class-path entry is reported on stderr and leaves the methods unbound, so a call throws
     * UnsatisfiedLinkError as it would without the engine.
     */
    public static synchronized void install() {
        if (installed) return;
        installed = true;
        ClassLoader loader = NativeHost.class.getClassLoader();
        URL anchor = loader.getResource(ANCHOR);
        if (anchor == null) {
            System.err.println("NativeHost: " + ANCHOR + " is not on the class path");
            return;
        }
        try {
            File root;
            if ("jar".equals(anchor.getProtocol())) {
                root = new File(((JarURLConnection) anchor.openConnection()).getJarFileURL().toURI());
            } else {
                root = new File(anchor.toURI());
                for (int depth = ANCHOR.split("/").length; depth > 0; depth--) root = root.getParentFile();
            }
            install(root, PREFIX, loader);
        } catch (IOException | URISyntaxException | UnsatisfiedLinkError e) {
            System.err.println("NativeHost: native methods left unbound: " + e);
        }
    }

    /**
     * Binds the native methods of the classes under prefix (a folder path such as "com/zalvator/")
     * in root, a class directory or a jar, loading them through loader without initialising
     * them. Returns the number of methods bound.
     */
    public static synchronized int install(File root, String prefix, ClassLoader loader)
            throws IOException {
        loadLibrary();
        int bound = 0;
        if (root.isDirectory()) {
            for (File file : classFiles(new File(root, prefix), new ArrayList<>())) {
                String path = root.toPath().relativize(file.toPath()).toString()
                        .replace(File.separatorChar, '/');
                bound += register(path, Files.readAllBytes(file.toPath()), loader);
            }
        } else {
            try (JarFile jar = new JarFile(root)) {
                for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
                    JarEntry entry = e.nextElement();
                    if (!entry.getName().startsWith(prefix) || !entry.getName().endsWith(".class")) {
                        continue;
                    }
                    try (InputStream in = jar.getInputStream(entry)) {
                        bound += register(entry.getName(), in.readAllBytes(), loader);
                    }
                }
            }
        }
        return bound;
    }

    /**
     * A library file can belong to one class loader only, so a second loader (another Robolectric
     * sandbox) loads its own copy.
     */
    private static void loadLibrary() throws IOException {
        if (loaded) return;
        String path = System.getProperty(LIBRARY_PROPERTY);
        if (path == null || path.isEmpty()) {
            System.loadLibrary("hypeengine");
        } else {
            try {
                System.load(new File(path).getAbsolutePath());
            } catch (UnsatisfiedLinkError e) {
                if (!String.valueOf(e.getMessage()).contains("another classloader")) throw e;
                File copy = File.createTempFile("hypeengine", ".so");
                copy.deleteOnExit();
                Files.copy(new File(path).toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                System.load(copy.getAbsolutePath());
            }
        }
        loaded = true;
    }

    private static List<File> classFiles(File dir, List<File> out) {
        File[] files = dir.listFiles();
        if (files == null) return out;
        for (File file : files) {
            if (file.isDirectory()) classFiles(file, out);
            else if (file.getName().endsWith(".class")) out.add(file);
        }
        return out;
    }

    /** Binds the native methods of one class file; a class that fails to load is skipped. */
    private static int register(String path, byte[] classFile, ClassLoader loader) throws IOException {
        List<String> names = new ArrayList<>();
        List<String> sigs = new ArrayList<>();
        nativeMethods(classFile, names, sigs);
        if (names.isEmpty()) return 0;
        String className = path.substring(0, path.length() - ".class".length()).replace('/', '.');
        try {
            Class<?> type = Class.forName(className, false, loader);
            int bound = registerAll(type, names.toArray(new String[0]), sigs.toArray(new String[0]));
            return Math.max(bound, 0);
        } catch (LinkageError | ClassNotFoundException e) {
            System.err.println("NativeHost: " + className + " skipped: " + e);
            return 0;
        }
    }

    /** Reads a class file and collects the name and descriptor of each native method. */
    static void nativeMethods(byte[] classFile, List<String> names, List<String> sigs)
            throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(classFile));
        if (in.readInt() != 0xCAFEBABE) throw new IOException("not a class file");
        in.readUnsignedShort();
        in.readUnsignedShort();
        int poolSize = in.readUnsignedShort();
        String[] utf8 = new String[poolSize];
        for (int i = 1; i < poolSize; i++) {
            int tag = in.readUnsignedByte();
            switch (tag) {
                case 1: utf8[i] = in.readUTF(); break;
                case 7: case 8: case 16: case 19: case 20: in.skipBytes(2); break;
                case 15: in.skipBytes(3); break;
                case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18:
                    in.skipBytes(4); break;
                case 5: case 6: in.skipBytes(8); i++; break;
                default: throw new IOException("constant pool tag " + tag);
            }
        }
        in.skipBytes(6);
        in.skipBytes(2 * in.readUnsignedShort());
        int fields = in.readUnsignedShort();
        for (int i = 0; i < fields; i++) {
            in.skipBytes(6);
            skipAttributes(in);
        }
        int methods = in.readUnsignedShort();
        for (int i = 0; i < methods; i++) {
            int access = in.readUnsignedShort();
            String name = utf8[in.readUnsignedShort()];
            String sig = utf8[in.readUnsignedShort()];
            skipAttributes(in);
            if ((access & ACC_NATIVE) != 0) {
                names.add(name);
                sigs.add(sig);
            }
        }
    }

    private static void skipAttributes(DataInputStream in) throws IOException {
        int count = in.readUnsignedShort();
        for (int i = 0; i < count; i++) {
            in.skipBytes(2);
            in.skipBytes(in.readInt());
        }
    }

    private static native int registerAll(Class<?> type, String[] names, String[] sigs);
}
