package se.obmevo.corbit.common.macro;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

/**
 * The content of a file as a macro result; it is read when used, so large files can be written
 * on or streamed line by line.
 */
public class MacroResultFile extends AMacroResult
{
	private final Path mpath;
	
	
	MacroResultFile(Path path)
	{
		mpath = path;
	}
	
	
	@Override
	public AMacroResult copy()
	{
		return new MacroResultFile(mpath);
	}
	
	
	BufferedReader openReader() throws IOException
	{
		return Files.newBufferedReader(mpath, StandardCharsets.UTF_8);
	}
	
	
	/**
	 * The content (UTF-8), empty when the file cannot be read.
	 */
	@Override
	public String toString()
	{
		try {return Files.readString(mpath, StandardCharsets.UTF_8);}
		catch (IOException | UncheckedIOException e) {return "";}
	}
	
	
	/**
	 * Writes the content to the file, in the charset (the source is read as UTF-8), appended or
	 * replacing it.
	 */
	public void writeToFile(Path pathDestination, Charset charset, boolean fAppend) throws IOException
	{
		if (!fAppend && StandardCharsets.UTF_8.equals(charset))
		{
			Files.copy(mpath, pathDestination, StandardCopyOption.REPLACE_EXISTING);
			return;
		}
		try (BufferedReader reader = openReader(); 
			java.io.Writer writer = Files.newBufferedWriter(pathDestination, charset, StandardOpenOption.CREATE, 
					fAppend ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE))
		{
			reader.transferTo(writer);
		}
	}
}
