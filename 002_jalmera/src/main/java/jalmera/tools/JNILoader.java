/*
 * Loads native libraries that are packed on the classpath under natives/<platform>. The static
 * initializer finds the platform from os.name and os.arch, failing class initialization if it
 * cannot. It removes earlier loader directories in the temp folder that no longer hold a lock
 * file, then creates a fresh directory with its own lock file. loadLibrary maps a plain name to
 * the platform file name, copies that resource into this directory and loads it with System.load.
 * Everything created is marked deleteOnExit.
 */
package jalmera.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

public class JNILoader 
{
	/**
	 * Used both to create this process's directory and to find older ones in java.io.tmpdir.
	 */
	private static final String TEMP_FOLDER_PREFIX = "JalmeRa-JNILoader-";
	/**
	 * While this file exists, deleteLeftovers treats the directory as in use and leaves it alone.
	 */
	private static final String TEMP_LOCK_NAME = "templock";
	
	static File loaderDir;
	private static String jniResourcePath;
	
	private enum Architecture
	{
		UNKNOWN,
		LINUX_32, LINUX_64, LINUX_ARM, LINUX_ARM64,
		WINDOWS_32, WINDOWS_64,
		OSX_32, OSX_64, OSX_PPC,
		AIX_32, AIX_64
	};
	
	private enum Processor
	{
		UNKNOWN,
		INTEL_32, INTEL_64,
		PPC, PPC_64,
		ARM, AARCH_64
	};
	
	/**
	 * The order of the tests matters: "arm64" contains "arm" and so maps to ARM, "amd64" gives
	 * INTEL_64, "x86" gives INTEL_32 and "ppc64le" gives PPC_64; anything else, such as "s390x",
	 * stays UNKNOWN.
	 */
	private static Processor getProcessor()
	{
		Processor processor = Processor.UNKNOWN;
		String cpu = System.getProperty("os.arch").toLowerCase();
		
		if (cpu.contains("arm"))
		{	// assume 32bit for ARM
			processor = Processor.ARM;
		}
		else if (cpu.contains("aarch64"))
		{
			processor = Processor.AARCH_64;
		}
		else if (cpu.contains("ppc"))
		{
			if (cpu.contains("64"))
			{
				processor = Processor.PPC_64;
			}
			else
			{
				processor = Processor.PPC;
			}
		}
		else if (cpu.contains("86") || cpu.contains("amd"))
		{
			if (cpu.contains("64"))
			{
				processor = Processor.INTEL_64;
			}
			else
			{
				processor = Processor.INTEL_32;
			}
		}

		return processor;
	}
	
	/**
	 * Only the listed OS and processor pairs are recognized; for example Windows on AARCH_64 or
	 * Linux on PPC falls through to UNKNOWN. "linux" matches through "nux".
	 */
	private static Architecture getArchitecture()
	{
		Architecture arch = Architecture.UNKNOWN;
		String os = System.getProperty("os.name").toLowerCase();
		Processor processor = getProcessor();
		
		if (processor != Processor.UNKNOWN)
		{
			if (os.contains("nix") || os.contains("nux"))
			{
				// assume linux
				if (processor == Processor.INTEL_32)
				{
					arch = Architecture.LINUX_32;
				}
				else if (processor == Processor.INTEL_64)
				{
					arch = Architecture.LINUX_64;
				}
				else if (processor == Processor.ARM)
				{
					arch = Architecture.LINUX_ARM;
				}
				else if (processor == Processor.AARCH_64)
				{
					arch = Architecture.LINUX_ARM64;
				}
			}
			else if (os.contains("aix"))
			{
				// assume aix
				if (processor == Processor.PPC)
				{
					arch = Architecture.AIX_32;
				}
				else if (processor == Processor.PPC_64)
				{
					arch = Architecture.AIX_64;
				}
			}
			else if (os.contains("win"))
			{
				// assume windows
				if (processor == Processor.INTEL_32)
				{
					arch = Architecture.WINDOWS_32;
				}
				else if (processor == Processor.INTEL_64)
				{
					arch = Architecture.WINDOWS_64;
				}
			}
			else if (os.contains("mac"))
			{
				// assume macOS
				if (processor == Processor.INTEL_32)
				{
					arch = Architecture.OSX_32;
				}
				else if (processor == Processor.INTEL_64)
				{
					arch = Architecture.OSX_64;
				}
				else if (processor == Processor.PPC)
				{
					arch = Architecture.OSX_PPC;
				}
			}
		}

		return arch;
	}
	
	/**
	 * Writes into a temp file in the same directory first, then renames it to the library's name,
	 * so the target name appears only once the copy is complete.
	 */
	private static File extractResource(URL url, File dir, String targetFileName) throws IOException
	{
		File target = new File(dir, targetFileName);
		File temp;
		
		try (InputStream in = url.openStream())
		{
			/****************************************************************************
			 * 
			 * Create temporary file
			 * 
			 */
			temp = File.createTempFile(targetFileName, null, dir);
			
			try (FileOutputStream out = new FileOutputStream(temp))
			{
				byte[] buffer = new byte[8192];
				
				/****************************************************************************
				 * 
				 * Process data
				 * 
				 */
				for (;;)
				{
					int size = in.read(buffer);
					
					// read returns -1 at end of stream, which ends the copy.
					if (size <= 0)
					{
						break;
					}
					
					out.write(buffer, 0, size);
				}
			}
		}
		
		temp.renameTo(target);
		target.deleteOnExit();
		
		return target;
	}

	/**
	 * Removes files and subdirectories first, because File.delete cannot remove a non-empty
	 * directory; a null listing (not a directory, or an I/O error) deletes nothing.
	 */
	private static void deleteRecursively(File dir)
	{
		File[] files = dir.listFiles();
				
		if (files == null)
		{
			return;
		}
		
		for (File f : files)
		{
			if (f.isFile())
			{
				f.delete();	
			}
			else if (f.isDirectory())
			{
				deleteRecursively(f);
			}
		}
		
		dir.delete();
	}
	
	private static void deleteLeftovers()
	{
		File tempRoot = new File(System.getProperty("java.io.tmpdir"));
		
		if (tempRoot == null)
		{
			return;
		}
		
		File[] files = tempRoot.listFiles(new FilenameFilter()
		{
			public boolean accept(File dir, String name)
			{
				return name.startsWith(TEMP_FOLDER_PREFIX);
			}
		});
		
		if (files == null)
		{
			return;
		}
		
		for (File f : files)
		{
			File lockFile = new File(f, TEMP_LOCK_NAME);
			
			// A directory whose lock file is gone is treated as abandoned and removed whole.
			if (!lockFile.exists())
			{
				deleteRecursively(f);
			}
		}
	}
	
	static
	{
		Architecture architecture = getArchitecture();
		
		// TODO: maybe throwing exception here might not be the best choice
		if (architecture == Architecture.UNKNOWN)
		{
			throw new RuntimeException("Unknown architecture");
		}
		
		// For example, LINUX_64 gives "natives/linux_64".
		jniResourcePath = "natives/" + architecture.name().toLowerCase();
		
		// This runs before this process's own directory is created, so that directory is never
		// among the ones scanned.
		deleteLeftovers();
		
		/****************************************************************************
		 * 
		 * Create temporary directory
		 * 
		 */
		try
		{
			loaderDir = Files.createTempDirectory(TEMP_FOLDER_PREFIX).toFile();
			// deleteOnExit removes entries in reverse order of registration, so the extracted
			// libraries go first, then the lock file, and the directory last, once it is empty.
			loaderDir.deleteOnExit();

			File lockFile = new File(loaderDir, TEMP_LOCK_NAME);
			
			lockFile.deleteOnExit();
			lockFile.createNewFile();
		}
		catch (IOException exc)
		{
			throw new RuntimeException("Cannot create temporary directory", exc);
		}
	}

	public static void loadLibrary(String name) throws IOException
	{
		// For example, "foo" becomes "libfoo.so" on Linux and "foo.dll" on Windows, looked up as
		// natives/<platform>/libfoo.so.
		String libName = System.mapLibraryName(name);
		final URL resource = JNILoader.class.getClassLoader().getResource(jniResourcePath + "/" + libName);
		
		// TODO: maybe throwing an exception here is not the best choice
		if (resource == null)
		{
			throw new IOException("Couldn't find jni library " + libName);
		}
		
		File file = extractResource(resource, loaderDir, libName);
		
		if (file == null)
		{
			throw new IOException("Couldn't extract jni library " + libName);
		}
		
		try
		{
			System.load(file.getAbsolutePath());
		}
		catch (UnsatisfiedLinkError _error)
		{
			// The link failure is kept as the cause, so callers handle every failure through
			// IOException.
			throw new IOException("Couldn't load jni library " + libName, _error);
		}
	}
}
