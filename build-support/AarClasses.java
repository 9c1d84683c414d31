import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step: Maven puts no AAR's classes on a class path. For each pair of arguments
 * (a folder of AARs, an output folder) this unpacks every AAR's classes.jar and libs/*.jar
 * into the output folder, which Maven already puts on the class paths. An AAR already
 * unpacked for an earlier pair is skipped.
 */
public class AarClasses {
    public static void main(String[] args) throws IOException {
        Set<String> done = new HashSet<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            Path out = Path.of(args[i + 1]);
            Files.createDirectories(out);
            File[] aars = new File(args[i]).listFiles((dir, name) -> name.endsWith(".aar"));
            for (File aar : aars == null ? new File[0] : aars) {
                if (!done.add(aar.getName())) {
                    continue;
                }
                try (ZipFile zip = new ZipFile(aar)) {
                    for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
                        ZipEntry entry = e.nextElement();
                        String name = entry.getName();
                        if (name.equals("classes.jar") || name.startsWith("libs/") && name.endsWith(".jar")) {
                            unpack(zip.getInputStream(entry), out);
                        }
                    }
                }
            }
        }
    }

    private static void unpack(InputStream jar, Path out) throws IOException {
        try (ZipInputStream in = new ZipInputStream(jar)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                Path target = out.resolve(entry.getName()).normalize();
                if (entry.isDirectory() || !target.startsWith(out)) {
                    continue;
                }
                Files.createDirectories(target.getParent());
                Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
