/*
 * Converts one image file with external command-line tools and places the output at the action's
 * destination. executeAction reads this action's settings for the item's source file. When
 * separate orientation setups are enabled, it picks a portrait or landscape profile from the
 * measured size, then turns min/max pixel limits into width and height scale factors. It calls
 * convertImage, which copies the source to a temp file, builds an optional exiftool line and an
 * ImageMagick argument string from writeIMConfig, runs them as a .bat or bash script, and drains
 * process output through ProcessReader threads. getImageDimension and getClippingGeometry parse
 * ImageMagick's verbose text output, and getResultFiles moves the single output file or its
 * numbered page files to the real destination. The field mstrTempID is rewritten by each
 * convertImage call and also read by getImageDimension for its script name.
 */
package se.obmevo.corbit.server.wc.action;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.MessagingException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.batik.parser.AWTPathProducer;
import org.apache.batik.parser.PathParser;

import se.obmevo.IFileItem;
import se.obmevo.IItemWrapper;
import se.obmevo.ProcessResponse;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.TemporaryULLogger;
import se.obmevo.corbit.common.WorkflowRuntimeError;
import se.obmevo.corbit.common.exception.WorkflowRuntimeException;
import se.obmevo.corbit.common.macro.CorbitMacroUtil;
import se.obmevo.corbit.common.wcomponent.action.ActionImageMagickModel;
import se.obmevo.corbit.server.CorbitServer;
import se.obmevo.corbit.server.ServerAction;
import se.obmevo.corbit.server.util.ServerActionUtil;
import se.obmevo.core.FileSizeUnit;
import se.obmevo.core.LUtil;
import se.obmevo.external.ImageMagick;
import se.obmevo.util.LogUtil;

/**
 * Uses ImageMagick to convert images.
 */
public class ServerActionImageMagick
   extends ActionImageMagickModel
   implements ServerAction
{
 //--------------------------------
 //  Properties
 //--------------------------------

  private static final long serialVersionUID = 1L;

  /**
   * Random number text set at the start of each convertImage call and used in temp-file prefixes
   * there and in getImageDimension; it holds null until convertImage has run once on this
   * instance.
   */
  private String mstrTempID;

 //--------------------------------
 // Public methods
 //--------------------------------

  /**
   * Converts image to different format using ImageMagick. This method also includes
   * resize and change resolution actions.
   */
  public Object[] convertImage(HandlingModel handler,
                               File fileSource,
                               File fileDestination,
                               IItemWrapper item,
                               double dWScale,
                               double dHScale,
                               int iResolution,
                               boolean fResample,
                               boolean fChangePhotoshopResolution)
     throws IOException, ParseException, InterruptedException
  {
     Process proc = null;
     ProcessReader outputReader = null;
     ProcessReader errorReader = null;
     String strOut = null;
     String strErr = null;
     File fileProcess = null;
     File fileProcess2 = null;
     String strFileContent = null;
     String strResolution = "";
     File fileTmpSource = null;
     File fileTmpDestination = null;
     double[] rgdCurrentRes = null;
     String strIMConf = null;
     // Replaced by the list getResultFiles returns at the end of the try block; that list becomes
     // index 1 of the returned array.
     List<File> vfileResult = new ArrayList<File>();
     Object[] rgobjResult = null;

     // Gives an integer from 0 to 2999 as text, for example Math.random() 0.4567 gives 1370.1,
     // cast to 1370, then "1370"; it only tags the temp and script file names of this call.
     mstrTempID = (int)(Math.random() * 3000) + "";

     // ** 1 ** Create temp files for ImageMagick processing
     fileTmpSource = LUtil.createTempFile("L-img-" + mstrTempID, LUtil.string2safeFileName(fileSource.getName()));
     // The temp destination keeps a safe form of the real destination's name, so its suffix still
     // selects the output format and the suffix comparison in writeIMConfig. Its name stem is also
     // what getResultFiles searches for when page files are written.
     fileTmpDestination = LUtil.createTempFile("L-img2-" + mstrTempID, LUtil.string2safeFileName(fileDestination.getName()));
     log(Level.FINER, new Object[]{"Copies " + fileSource.getPath()+ " " +
                                   "(" +
                                   fileSource.length() +
                                   " bytes) " +
                                   "to temp file " + fileTmpSource.getPath()});

     // - copy source to temp source
     LUtil.copy(fileSource, fileTmpSource);

     try
     {
        // ** 2a ** Validate and calculate values
        strResolution = "";

        // Resolution tags are rewritten only when the Photoshop flag is set; otherwise
        // strResolution stays empty and no exiftool step is written into any script.
        if (fChangePhotoshopResolution)
        {
           // - Get current resolution
           rgdCurrentRes = getCurrentResolution(handler, fileTmpSource);
           if (rgdCurrentRes == null)
           {
              log(Level.SEVERE, new Object[]{"Could not get current resolution"});
              throw new IOException("Could not get resolution");
           }
           log(Level.FINE,
               new Object[]{"Current resolution: " +
                            rgdCurrentRes[0] +
                            " x " +
                            rgdCurrentRes[1]});

           // ** 2b ** Prepare resolution changing
           strResolution = CorbitServer.getExternalToolManager().getExternalTool("exiftool").getExecutablePath() +
                           " " +
                           (fChangePhotoshopResolution ?
                              " -Photoshop:XResolution=" +
                            (iResolution == -1 ?
                              rgdCurrentRes[0] :
                             iResolution) +
                            " " +
                            "-Photoshop:YResolution=" +
                            (iResolution == -1 ?
                              rgdCurrentRes[1] :
                             iResolution) +
                            " " :
                            "") +
                            ((iResolution != -1 &&
                              dWScale == -1 &&
                              dHScale == -1)?
                             " -jfif:XResolution=" +
                             iResolution +
                             " " +
                             "-jfif:YResolution=" +
                             iResolution +
                             " " +
                             "-XResolution=" +
                             iResolution +
                             " " +
                             "-YResolution=" +
                             iResolution :
                             "") +
                           " \"" +
                           fileTmpSource.getPath() +
                           "\"" +
                           "\n";
        }

        // ** 2c ** Prepare image configuration string
        strIMConf = writeIMConfig(handler,
                                  fileTmpSource,
                                  fileTmpDestination,
                                  item,
                                  dWScale,
                                  dHScale,
                                  iResolution,
                                  fResample);

        // Windows runs the exiftool line and the ImageMagick line from one .bat file in that
        // order; other systems use up to two bash scripts run one after the other. On both, an
        // empty strIMConf means no ImageMagick step, and the temp source is moved unchanged, apart
        // from any exiftool edit, to the temp destination.
        if(LUtil.WIN)
        {
           // ** 4w ** Prepare for Windows
           // - create file for executing
           fileProcess = LUtil.createTempFile("L-img-" + mstrTempID, LUtil.string2safeFileName(fileSource.getName()) + ".bat");
           // The batch content starts with the exiftool line or with nothing, so the ImageMagick
           // command appended below runs on the file exiftool has already rewritten.
           strFileContent = strResolution;

           // - add ImageMagick command on windows
           if (strIMConf.length() > 0)
           {
              // strIMConf already begins with a space and the quoted source and ends with the
              // quoted destination and a newline, so only the quoted executable path is put in
              // front of it.
              strFileContent += "\"" +
                                CorbitServer.getExternalToolManager().getExternalTool("imagemagick").getExecutablePath() +
                                "\" " +
                                strIMConf;
           }

           // ** 5w ** Execute
           if (strFileContent.length() > 0)
           {
              // - Write file content
              LUtil.writeFile(fileProcess, strFileContent, "UTF-8", false);
              log(Level.FINER, new Object[]{"Runs script" + "<br />" + "<i>" + strFileContent + "</i>"});

              // The exit code from waitFor is only logged. A failed conversion shows up when
              // getResultFiles finds no output, and executeAction then throws on the empty list.
              proc = Runtime.getRuntime().exec(new String[]{fileProcess.getPath()});

              // Both streams are drained on their own threads while waitFor blocks, so a tool that
              // writes a lot of output cannot stall on a full pipe buffer.
              outputReader = new ProcessReader("output",
                                               new BufferedReader(new InputStreamReader(proc.getInputStream())));
              errorReader = new ProcessReader("error",
                                              new BufferedReader(new InputStreamReader(proc.getErrorStream())));

              outputReader.start();
              errorReader.start();

              int iProcessOutput = proc.waitFor();
              log(Level.FINER, new Object[]{"Script done: " + iProcessOutput});

              // - Just copying file if no image magick conversion is done
              if (strIMConf.length() <= 0)
              {
                 // Only exiftool ran, so the edited temp source itself becomes the temp
                 // destination that getResultFiles later picks up.
                 LUtil.move(fileTmpSource, fileTmpDestination);
                 log(Level.FINE,
                     new Object[]{"File only processed in exiftool, destination: " +
                                  fileTmpDestination.length() + " bytes"});
              }
           }

           // - no process setup
           else
           {
              // Nothing was written to run, so the copied source passes through to the temp
              // destination unchanged.
              LUtil.move(fileTmpSource, fileTmpDestination);
              log(Level.FINE,
                  new Object[]{"File moved to output, no process setup, destination: " +
                               fileTmpDestination.length() + " bytes"});
           }
        }
        else
        {
           // ** 4o ** Prepare for Mac/UNIX/Linux
           fileProcess = LUtil.createTempFile("L-img-" + mstrTempID, LUtil.string2safeFileName(fileSource.getName()) + ".sh");

           // - execute resolution change as separate shell script,
           if (strResolution.length() > 0)
           {
              // A second script file holds the exiftool step so it runs and finishes before the
              // ImageMagick script starts; both scripts are deleted in the finally block.
              fileProcess2 = LUtil.createTempFile("L-img2-" + mstrTempID, LUtil.string2safeFileName(fileSource.getName()) + ".sh");

              // The bash shebang is needed because ProcessBuilder starts the script file directly
              // as an executable, not through a shell.
              strFileContent = "#!/bin/bash" +
                               "\n" +
                               "\n";
              strFileContent += strResolution;

              LUtil.writeFile(fileProcess2, strFileContent, "UTF-8", false);
              log(Level.FINER, new Object[]{"Changes execution mode on shell script" + fileProcess2.getPath()});
              // chmod must finish, which is why waitFor follows, before the script is started, or
              // starting it can fail for lack of execute permission.
              proc = Runtime.getRuntime().exec(new String[]{"chmod", "a+x", fileProcess2.getPath().replaceAll(" ", "\\ ")});
              int iProcessOutput = proc.waitFor();

              log(Level.FINER, new Object[]{"Runs shell script" + " for image" + "<br >" + "<i>" + strFileContent + "</i>"});
              proc = new ProcessBuilder(fileProcess2.getPath()).start();

              outputReader = new ProcessReader("output",
                                               new BufferedReader(new InputStreamReader(proc.getInputStream())));
              errorReader = new ProcessReader("error",
                                              new BufferedReader(new InputStreamReader(proc.getErrorStream())));

              outputReader.start();
              errorReader.start();

              // The readers are collected right after this process ends because outputReader and
              // errorReader are replaced if the ImageMagick script runs next. In that case strOut
              // and strErr from this step are later overwritten by that step's output.
              iProcessOutput = proc.waitFor();
              if (outputReader != null)
              {
                 LUtil.interruptAndWait(outputReader);
                 strOut = outputReader.getString();
              }
              if (errorReader != null)
              {
                 LUtil.interruptAndWait(errorReader);
                 strErr = errorReader.getString();
              }
              log(Level.FINER, new Object[]{"Shell script for resolution change done: " + iProcessOutput});
              log(Level.FINER, new Object[]{"Resolution process output: " + strOut});
              if (strErr != null && !strErr.isEmpty())
              {
                 log(Level.FINER, new Object[]{"Resolution process error: " + strErr});
              }
           }

           // - execute ImageMagick as a separate shell script
           if (strIMConf.length() > 0)
           {
              // Same bash preamble as the exiftool script, followed by the quoted ImageMagick
              // executable and the argument string from writeIMConfig.
              strFileContent = "#!/bin/bash" +
                               "\n" +
                               "\n";
              strFileContent += "\"" +
                                CorbitServer.getExternalToolManager().getExternalTool("imagemagick").getExecutablePath() +
                                "\" " +
                                strIMConf;

              LUtil.writeFile(fileProcess, strFileContent, "UTF-8", false);
              log(Level.FINER, new Object[]{"Changes execution mode on ImageMagick script " + fileProcess.getPath()});
              // Same execute-permission step as for the exiftool script, and it must complete
              // before the start below.
              proc = Runtime.getRuntime().exec(new String[]{"chmod", "a+x", fileProcess.getPath().replaceAll(" ", "\\ ")});
              int iProcessOutput = proc.waitFor();

              log(Level.FINER, new Object[]{"Runs shell script for ImageMagick"});
              proc = new ProcessBuilder(fileProcess.getPath()).start();

              outputReader = new ProcessReader("output",
                                               new BufferedReader(new InputStreamReader(proc.getInputStream())));
              errorReader = new ProcessReader("error",
                                              new BufferedReader(new InputStreamReader(proc.getErrorStream())));

              outputReader.start();
              errorReader.start();

              // Output from this script is collected after the platform branches, where the
              // Windows readers are collected as well.
              iProcessOutput = proc.waitFor();
              log(Level.FINER,
                  new Object[]{"Shell script for ImageMagick done: " +
                               iProcessOutput +
                               "\n" +
                               "File content:" +
                               "\n" + strFileContent});
           }

           // - Just copying file if no image magick conversion is done
           else
           {
              // With no ImageMagick arguments, the temp source, possibly rewritten by exiftool,
              // becomes the temp destination. The two log messages only tell apart whether
              // exiftool ran.
              LUtil.move(fileTmpSource, fileTmpDestination);
              if (strResolution.length() > 0)
              {
                 log(Level.FINE,
                     new Object[]{"File only processed in exiftool, destination: " +
                                  fileTmpDestination.length() + " bytes"});
              }
              else
              {
                 log(Level.FINE,
                     new Object[]{"File moved to output, no process setup, destination: " +
                                  fileTmpDestination.length() + " bytes"});
              }
           }
        }
        // Collects the readers of the process that started last: the Windows batch or the Unix
        // ImageMagick script. When only the Unix exiftool script ran, its readers are collected a
        // second time here, giving the same text. When nothing ran, both strings stay null.
        if (outputReader != null)
        {
           LUtil.interruptAndWait(outputReader);
           strOut = outputReader.getString();
        }
        if (errorReader != null)
        {
           LUtil.interruptAndWait(errorReader);
           strErr = errorReader.getString();
        }
        log(Level.FINER, new Object[]{"Process output: " + strOut});
        if (strErr != null && !strErr.isEmpty())
        {
           log(Level.FINER, new Object[]{"Process error: " + strErr});
        }

        // getResultFiles moves the output away from the temp destination to the real destination
        // or to numbered page files, so the temp destination deleted in finally no longer holds
        // the result.
        vfileResult = getResultFiles(fileTmpDestination,
                                     fileDestination);
     }
     // ** 7 ** Finally, delete temp files
     finally
     {
        // Cleanup is nested under the script-file check: the temp source, the exiftool _original
        // backup and the temp destination are deleted only when fileProcess was created and still
        // exists.
        if (fileProcess != null &&
            fileProcess.exists())
        {
           log(Level.FINER, new Object[]{"Deletes processing files"});

           // Errors while deleting the scripts are swallowed so the temp image files below are
           // still removed.
           try
           {
              LUtil.delete(fileProcess, (Logger)null);
              if (fileProcess2 != null)
              {
                 LUtil.delete(fileProcess2, (Logger)null);
              }
           }
           catch (Exception e)
           {
              //
           }

           if (fileTmpSource != null)
           {
              log(Level.FINER, new Object[]{"Deletes temp source file with _original (created by exiftool)"});
              // exiftool leaves its backup next to the edited file with _original appended to the
              // name. This delete is attempted whether or not exiftool ran.
              LUtil.delete(new File(fileTmpSource.getParentFile(), fileTmpSource.getName() + "_original"), (Logger)null);
           }
           if (fileTmpSource != null)
           {
              log(Level.FINER, new Object[]{"Deletes temp source file"});
              LUtil.delete(fileTmpSource, (Logger)null);
           }
           if (fileTmpDestination != null)
           {
              log(Level.FINER, new Object[]{"Deletes temp destination file"});
              // Removes the temp destination when it is still there, such as when an exception
              // stopped the method before getResultFiles moved it.
              LUtil.delete(fileTmpDestination, (Logger)null);
           }
        }
     }

     // Result layout: index 0 is a two-element String array of process output and error text,
     // either of which may be null when no process ran; index 1 is the List of final files.
     // executeAction reads only index 1.
     rgobjResult = new Object[2];
     rgobjResult[0] = new String[]{strOut, strErr};
     rgobjResult[1] = vfileResult;

     proc = null;
     outputReader = null;
     errorReader = null;
     fileProcess = null;
     strFileContent = null;
     rgdCurrentRes = null;

     return rgobjResult;
  }

  /**
   * Returns an ImageMagick crop geometry, WIDTHxHEIGHT+X+Y, for the bounding box of a clipping
   * path. It runs ImageMagick with -identify -verbose on the source and parses the SVG path data
   * in that text; for example, bounds at 12,30 measuring 400 by 250 give "400x250+12+30". When the
   * SVG block cannot be located it throws an IOException whose message executeAction recognises
   * and downgrades to a warning.
   */
  private String getClippingGeometry(HandlingModel handler,
                                     File fileSource,
                                     String strClippingPath)
     throws IOException
  {
     StringBuffer strResult = new StringBuffer();
     String strOut = null;
     String strFileContent = null;
     String strTmp = null;
     boolean fFound = false;
     int iIndexStart = -1;
     int iIndexEnd = -1;
     Process proc = null;
     ProcessReader outputReader = null;
     File fileProcess = null;
     File fileDest = null;
     // The Batik parser feeds path commands into the AWT path producer, which builds the
     // java.awt.Shape whose bounds become the crop box.
     PathParser parser = new PathParser();
     AWTPathProducer pathHandler = new AWTPathProducer();
     Rectangle rect = null;

     try
     {
        // The ImageMagick command needs an output file argument; this temp file only receives that
        // output and is deleted after the run.
        fileDest = LUtil.createTempFile("L-img-tmp", "");

        List<String> lstCommand = new ArrayList<String>();
        // The command is passed as an argument list, so paths containing spaces need no quoting
        // here, unlike the script-based calls in this class.
        lstCommand.add(CorbitServer.getExternalToolManager().getExternalTool("imagemagick").getExecutablePath());
        // - "default" uses the image's own clipping path, otherwise the named one
        if (strClippingPath != null &&
            strClippingPath.length() > 0)
        {
           if ("default".equals(strClippingPath))
           {
              lstCommand.add("-clip");
           }
           else
           {
              lstCommand.add("-clip-path");
              lstCommand.add(strClippingPath);
           }
        }
        // The verbose identify text on standard output is what the parsing below searches, either
        // for the "Clipping path:" label or for the path name followed by a colon.
        lstCommand.add("-identify");
        lstCommand.add("-verbose");
        lstCommand.add(fileSource.getPath());
        lstCommand.add(fileDest.getPath());

        log(Level.FINER, new Object[]{"Runs ImageMagick to get clipping geometry"});
        proc = new ProcessBuilder(lstCommand).start();

        outputReader = new ProcessReader("output",
                                         new BufferedReader(new InputStreamReader(proc.getInputStream())));

        outputReader.start();
        // Standard error gets its own reader only so the process cannot block on it; its collected
        // text is never read.
        new ProcessReader("error",
                          new BufferedReader(new InputStreamReader(proc.getErrorStream()))).start();

        proc.waitFor();

        if (outputReader != null)
        {
           LUtil.interruptAndWait(outputReader);
           strOut = outputReader.getString();
        }

        // Without output, both indexes stay -1, and the not-found exception below is thrown.
        if (strOut != null)
        {
           // ** 2 ***** Getting geometry from clipping path "default"
           if (strClippingPath == null ||
               "default".equals(strClippingPath))
           {
              // For the default path, the first "Clipping path:" label is found and the SVG
              // element after it is taken; the indexes end at the start of "<svg " and at the
              // start of "</svg>".
              iIndexStart = strOut.indexOf("Clipping path:");
              if (iIndexStart != -1)
              {
                 iIndexStart = strOut.indexOf("<svg ", iIndexStart);
                 iIndexEnd = strOut.indexOf("</svg>", iIndexStart);
              }
           }

           // ** 1 ***** Getting geometry from specific clipping path
           else
           {
              // A named path is located by its name followed by a colon in the identify text.
              iIndexStart = strOut.indexOf(strClippingPath + ":");
              if (iIndexStart != -1)
              {
                 // The next colon after the label marks where this path's entry ends. The search
                 // starts the name length plus 2 past the label, so name "Path 1" found at index
                 // 100 searches from 108.
                 iIndexEnd = strOut.indexOf(":", iIndexStart + strClippingPath.length() + 2);
                 iIndexStart = strOut.indexOf("<svg ", iIndexStart);

                 // An "<svg " that starts before that next colon, or when no later colon exists,
                 // belongs to this path. Otherwise both indexes become -1 and the path counts as
                 // not found.
                 if (iIndexEnd == -1 ||
                     iIndexStart < iIndexEnd)
                 {
                    iIndexEnd = strOut.indexOf("</svg>", iIndexStart);
                 }
                 else
                 {
                    iIndexStart = -1;
                    iIndexEnd = -1;
                 }
              }
           }
        }

     }
     catch (Exception e)
     {
        // Failures while running ImageMagick are printed and not rethrown; the indexes then decide
        // between parsing and the not-found exception.
        e.printStackTrace();
     }

     // The temp output file is removed before parsing, whether or not the run succeeded.
     if (fileDest != null)
     {
        LUtil.delete(fileDest, handler);
     }

     if (fileProcess != null)
     {
        LUtil.delete(fileProcess, handler);
     }

     if (iIndexStart != -1 &&
         iIndexEnd != -1)
     {
        // Cuts out the whole SVG element: iIndexEnd is the start of "</svg>", and 6 is the length
        // of that closing tag, so the substring includes it.
        strTmp = new String(strOut.substring(iIndexStart, iIndexEnd + 6));
        // Reads the d attribute value. It starts 4 characters after the match of space, d, equals
        // and quote, and ends at the next double quote, searched from one past the value's first
        // character; a match at 50 gives a value from 54 with the quote searched from 55.
        iIndexStart = strTmp.indexOf(" d=\"");
        iIndexEnd = strTmp.indexOf("\"", iIndexStart + 5);
        strTmp = new String(strTmp.substring(iIndexStart + 4, iIndexEnd));

        // ** 3 ** Fix the SVG path to be parseable by the batik library
        strTmp = LUtil.fixSVGPath(strTmp);

        parser.setPathHandler(pathHandler);
        parser.parse(strTmp);
        // getBounds returns the smallest integer Rectangle enclosing the shape, so fractional path
        // coordinates are widened outward to whole pixels.
        rect = pathHandler.getShape().getBounds();

        fFound = true;

        // Appended in ImageMagick geometry order: width, x, height, then the x and y offsets each
        // after a plus sign.
        strResult.append(rect.width);
        strResult.append("x");
        strResult.append(rect.height);
        strResult.append("+");
        strResult.append(rect.x);
        strResult.append("+");
        strResult.append(rect.y);
     }
     else
     {
        // The message starts with "Clipping path not found", the exact phrase executeAction
        // searches for before deciding to log a warning instead of failing.
        throw new IOException("Clipping path not found: " + strClippingPath);
     }
     strOut = null;
     strFileContent = null;
     strTmp = null;
     proc = null;
     outputReader = null;
     fileProcess = null;
     fileDest = null;
     parser = null;
     pathHandler = null;
     rect = null;

     return fFound ? strResult.toString() : null;
  }

  /**
   * Reads X and Y resolution with two separate exiftool runs and returns them as {x, y}, or null
   * when either value is zero or negative.
   */
  private double[] getCurrentResolution(HandlingModel handler, File file)
  {
     double[] rgd = new double[2];

     rgd[0] = getCurrentResolutionX(handler, file);
     rgd[1] = getCurrentResolutionY(handler, file);

     return rgd[0] <= 0 || rgd[1] <= 0 ? null : rgd;
  }

  /**
   * Runs exiftool -XResolution on the file and parses the number after the last colon of its
   * output, so a line "X Resolution : 300" gives 300.0. A failed run, non-numeric text, or a zero
   * or negative value falls back to 72.0 with a warning, so callers get a number rather than an
   * exception.
   */
  private double getCurrentResolutionX(HandlingModel handler, File file)
  {
     double dResult = -1;
     ProcessResponse response = null;
     String strRes = null;
     int iIndex = -1;

     try
     {
        response = LUtil.runCommandInFile(handler,
                                       Arrays.asList(new String[]{CorbitServer.getExternalToolManager().getExternalTool("exiftool").getExecutablePath() +
                                                                  " -XResolution \"" + file.getPath() + "\""}));
        strRes = response.getOutput();
        // - Keep only what follows the last : character
        iIndex = strRes.lastIndexOf(":");
        // With no colon, lastIndexOf gives -1 and the whole trimmed output is parsed.
        strRes = strRes.substring(iIndex + 1).trim();
        dResult = Double.parseDouble(strRes);
        log(Level.FINER, new Object[]{"The X resolution was correctly read: " + dResult});
     }
     catch (Exception e)
     {
        log(Level.WARNING, new Object[]{"The X resolution could not be read", e});
     }

     if (dResult <= 0)
     {
        log(Level.WARNING, new Object[]{"The X resolution is set to default value: " + 72});
        dResult = 72.0;
     }
     response = null;
     strRes = null;

     return dResult;
  }

  /**
   * Same steps as getCurrentResolutionX but queries -YResolution, with the same last-colon parsing
   * and 72.0 fallback.
   */
  private double getCurrentResolutionY(HandlingModel handler, File file)
  {
     double dResult = -1;
     ProcessResponse response = null;
     String strRes = null;
     int iIndex = -1;

     try
     {
        response = LUtil.runCommandInFile(handler,
                                       Arrays.asList(new String[]{CorbitServer.getExternalToolManager().getExternalTool("exiftool").getExecutablePath() +
                                                                  " -YResolution \"" + file.getPath() + "\""}));
        strRes = response.getOutput();
        // - Keep only what follows the last : character
        iIndex = strRes.lastIndexOf(":");
        strRes = strRes.substring(iIndex + 1).trim();
        dResult = Double.parseDouble(strRes);
        log(Level.FINER, new Object[]{"The Y resolution was correctly read: " + dResult});
     }
     catch (Exception e)
     {
        log(Level.WARNING, new Object[]{"The Y resolution could not be read", e});
     }

     if (dResult <= 0)
     {
        log(Level.WARNING, new Object[]{"The Y resolution is set to default value: " + 72});
        dResult = 72.0;
     }
     response = null;
     strRes = null;

     return dResult;
  }
  /**
   * Get dimension for specified image file.
   */
  public Dimension getImageDimension(HandlingModel handler,
                                     FTFile fileSource)
     throws IOException, InterruptedException
  {
     // Width and height stay 0 when the identify output has no "Geometry:" label, so callers get a
     // 0x0 Dimension rather than an exception.
     Dimension dim = new Dimension(0,0);
     String strOut = null;
     String strErr = null;
     String strFileContent = null;
     Process proc = null;
     ProcessReader outputReader = null;
     ProcessReader errorReader = null;
     File fileProcess = null;
     File fileDest = null;

    try
    {

     // The script name uses mstrTempID from the last convertImage call on this instance, plus .bat
     // on Windows or .sh elsewhere.
     fileProcess = LUtil.createTempFile("L-imgdim-" + mstrTempID , LUtil.string2safeFileName(fileSource.getName()) +
                                        // - Extension on Windows is .bat
                                        (LUtil.WIN ? ".bat" : ".sh"));
     fileDest = LUtil.createTempFile("L-imgtmp", "");
     if(LUtil.WIN)
     {
        // Runs ImageMagick's identify executable with -verbose on the quoted source path; its text
        // output is parsed after the platform branches.
        strFileContent = "\"" +
                         ((ImageMagick)CorbitServer.getExternalToolManager().getExternalTool("imagemagick")).getIdentifyPath() +
                         "\" " +
                         " -verbose" +
                         " \"" + fileSource.getPath() + "\" " +
                         "\n";

        LUtil.writeFile(fileProcess, strFileContent, "UTF-8", false);

        proc = Runtime.getRuntime().exec(new String[]{fileProcess.getPath()});

        outputReader = new ProcessReader("output",
                                         new BufferedReader(new InputStreamReader(proc.getInputStream())));
        outputReader.start();

        errorReader = new ProcessReader("error",
                                        new BufferedReader(new InputStreamReader(proc.getErrorStream())));
        errorReader.start();

        proc.waitFor();

        if (outputReader != null)
        {
           LUtil.interruptAndWait(outputReader);
           strOut = outputReader.getString();
        }
        if (errorReader != null)
        {
           LUtil.interruptAndWait(errorReader);
           strErr = errorReader.getString();
        }
        log(Level.FINER, new Object[]{"Image dimensions result: " + strOut});
        // On Windows, identify's error text is logged as SEVERE; the Unix branch collects it
        // without logging.
        if(strErr != null && strErr.length() > 0)
        {
           log(Level.SEVERE, new Object[]{"Image dimensions error: " + strErr});
        }
     }
     else
     {
        strFileContent = "#!/bin/bash" +
                         "\n" +
                         "\n";
        strFileContent += "\"" +
                          ((ImageMagick)CorbitServer.getExternalToolManager().getExternalTool("imagemagick")).getIdentifyPath() +
                          "\" " +
                          " -verbose" +
                          " \"" + fileSource.getPath() + "\" " +
                          "\n";

        LUtil.writeFile(fileProcess, strFileContent, "UTF-8", false);

        // The script must be executable before it is started, so chmod is waited on first.
        proc = Runtime.getRuntime().exec(new String[]{"chmod", "a+x", fileProcess.getPath().replaceAll(" ", "\\ ")});
        proc.waitFor();

        proc = Runtime.getRuntime().exec(new String[]{fileProcess.getPath()});

        outputReader = new ProcessReader("output",
                                         new BufferedReader(new InputStreamReader(proc.getInputStream())));
        outputReader.start();

        errorReader = new ProcessReader("error",
                                        new BufferedReader(new InputStreamReader(proc.getErrorStream())));
        errorReader.start();

        proc.waitFor();

        if (outputReader != null)
        {
           LUtil.interruptAndWait(outputReader);
           strOut = outputReader.getString();
        }
        if (errorReader != null)
        {
           LUtil.interruptAndWait(errorReader);
           strErr = errorReader.getString();
        }
     }
     if (strOut != null)
     {
        // Parses the first "Geometry:" label, for example "Geometry: 1024x768+0+0". The text
        // between the 9-character label and the first "+" after it trims to "1024x768", which
        // splits at "x" into width 1024 and height 768. A value without "+" or with non-numeric
        // parts throws, after the finally block removes the temp files.
        int iIndexStart = strOut.indexOf("Geometry:");

        if (iIndexStart != -1)
        {
           strOut = strOut.substring(iIndexStart + 9, strOut.indexOf("+", iIndexStart)).trim();
           iIndexStart = strOut.indexOf("x");

           dim.width = Integer.parseInt(strOut.substring(0, iIndexStart));
           dim.height = Integer.parseInt(strOut.substring(iIndexStart+1));
        }
     }
    }
    finally
    {
       // Both temp files are removed even when the run or the parsing throws.
       if (fileProcess != null)
       {
          LUtil.delete(fileProcess, (Logger)null);
       }
       if (fileDest != null)
       {
          LUtil.delete(fileDest, (Logger)null);
       }
    }

    strOut = null;
    strErr = null;
    strFileContent = null;
    proc = null;
    outputReader = null;
    errorReader = null;
    fileProcess = null;
    fileDest = null;

    return dim;
  }

  /**
   * Moves conversion output from the temp destination to the real destination and returns the
   * final files. A temp destination that exists and is not empty is a single result moved to
   * fileDest. Otherwise numbered files stem-0.ext, stem-1.ext and so on beside the temp file are
   * collected, and each moves to the destination folder with a number one higher: for destination
   * photo.png, tmp-0.png becomes photo-1.png. With neither form present, the list is empty.
   */
  private List<File> getResultFiles(File fileTmpDestination,
                                    File fileDest)
    throws IOException
  {
     List<File> vfileResult = new ArrayList<File>();
     int iPage = 0;
     String strName = null;
     String strStemTmp = null;
     String strExtTmp = null;
     String strStemReal = null;
     String strExtReal = null;
     File fileTmp = null;
     File fileTmpDest = null;
     int iIndex = -1;

     // - no single result file, collect numbered page files instead
     if (!fileTmpDestination.exists() ||
          fileTmpDestination.length() <= 0)
     {
        strName = fileTmpDestination.getName();
        // lastIndexOf splits off the extension including its dot; a name without a dot keeps the
        // whole name as stem and gets an empty extension.
        iIndex = strName.lastIndexOf(".");
        strStemTmp = iIndex == -1 ? strName : strName.substring(0, iIndex);
        strExtTmp = iIndex == -1 ? "" : strName.substring(iIndex);
        strName = fileDest.getName();
        iIndex = strName.lastIndexOf(".");
        strStemReal = iIndex == -1 ? strName : strName.substring(0, iIndex);
        strExtReal = iIndex == -1 ? "" : strName.substring(iIndex);

        // The loop stops at the first missing page number, so page files after a gap are not
        // collected.
        for (fileTmp = new File(fileTmpDestination.getParentFile(), strStemTmp + "-" + iPage + strExtTmp);
             fileTmp.exists();
             fileTmp = new File(fileTmpDestination.getParentFile(), strStemTmp + "-" + iPage + strExtTmp))
        {
           // iPage is incremented before the destination name is built, so temp page 0 becomes
           // destination page 1, and the loop header then checks the next temp index.
           iPage++;
           fileTmpDest = new File(fileDest.getParentFile(), strStemReal + "-" + iPage + strExtReal);
           LUtil.move(fileTmp, fileTmpDest);
           vfileResult.add(fileTmpDest);
        }
     }
     // - single file
     else
     {
        LUtil.move(fileTmpDestination, fileDest);
        vfileResult.add(fileDest);
     }
     strName = null;
     strStemTmp = null;
     strExtTmp = null;
     strExtReal = null;
     strStemReal = null;
     fileTmp = null;
     fileTmpDest = null;

     return vfileResult;
  }

 //--------------------------------
 // Implements: ServerAction
 //--------------------------------

  @Override
  public boolean executeAction(HandlingModel handler, ItemQueue iq)
     throws WorkflowRuntimeException,
            IOException,
            InterruptedException,
            ParseException,
            XPathExpressionException,
            IllegalArgumentException,
            MessagingException
  {
     // Collects messages from getDestinationFile; its log is folded into the collapsible "Image
     // processing" log entry below.
     TemporaryULLogger loggerIntern = new TemporaryULLogger();
     FTFile fileSource = getSourceFile(this, handler, iq.getItem());
     // The file that conversion reads. It starts as the source and is replaced by the handler's
     // local copy when the source is an FTP file.
     FTFile fileSourceHandle = fileSource;
     File fileSource2 = null;
     // May be null, which skips conversion and only logs a warning further down.
     IFileItem fileDestination = getDestinationFile(this, handler, iq.getItem(), fileSource, loggerIntern);
     Dimension dimSource = null;
     // Settings prefix: stays "portrait" unless separate orientation setups are enabled and the
     // image is wider than tall.
     String strPrefix = "portrait";
     List<File> lstFileResult = null;
     boolean fResample = false;
     boolean fProportion = false;
     boolean fChangePhotoshopResolution = false;
     int iMinW = -1;
     int iMaxW = -1;
     int iMinH = -1;
     int iMaxH = -1;
     // For the limits, resolution and min/max scales, -1 means not set; dScaleW and dScaleH start
     // at 1.0, which means no scaling.
     int iResolution = -1;
     double dScaleW = 1.0;
     double dScaleH = 1.0;
     double dScaleMinW = -1;
     double dScaleMaxW = -1;
     double dScaleMinH = -1;
     double dScaleMaxH = -1;
     // dsw through dsh3 record the scales at three stages, only for the scaling log table.
     double dsw, dsh;
     double dsw2, dsh2;
     double dsw3, dsh3;
     boolean fResize = false;

    try
    {
     // ** 1 ** Pre handling
     ServerActionUtil.preHandling(this, handler, iq, fileSource);

     log(Level.FINER, new Object[]{LUtil.logWrapCollapsible("Image processing <b>" + fileSource +
                                                            "</b> &rarr; <b>" + fileDestination + "</b>",
                                                            loggerIntern.getLog())});

     // ** 1b ** Check for invalid values
     if (fileSource != null &&
         fileDestination != null)
     {
              // -----------------------------------------------------------------
              // Set temporary path for conversion which can be handled by handler
              // -----------------------------------------------------------------
              if (fileSource.getFTPFile() != null)
              {
                 // fileSource itself still goes to pre and post handling and to the log; only the
                 // conversion reads the local copy.
                 fileSourceHandle = handler.getLocalFtpFile();
              }

              // ** 2A ** Get corresponding profile settings for portrait or landscape image
              try
              {
                 if (isUsingSeparateImageOrientedSetup())
                 {
                    dimSource = getImageDimension(handler, fileSourceHandle);
                    // Square images, where width equals height, count as portrait.
                    boolean fLandscape = dimSource.width > dimSource.height;
                    strPrefix = fLandscape ?
                                "landscape" :
                                "portrait";
                 }

                 fProportion = isResizeKeepAspectRatio(strPrefix);
                 fChangePhotoshopResolution = isResizePhotoshopStrip(strPrefix);
                 fResample = isResizeResample(strPrefix);
                 try
                 {
                    // An empty setting means no limit (-1). A non-numeric one is logged and also
                    // leaves -1, because the assignment never completes.
                    iMinW = getResizeMinWidth(strPrefix).isEmpty() ?
                            -1 :
                            Integer.parseInt(getResizeMinWidth(strPrefix));
                 }
                 catch (Exception e)
                 {
                    log(Level.WARNING, new Object[]{"Could not calculate min width from " + getResizeMinWidth(strPrefix), e});
                 }
                 try
                 {
                    iMinH = getResizeMinHeight(strPrefix).isEmpty() ?
                            -1 :
                            Integer.parseInt(getResizeMinHeight(strPrefix));
                 }
                 catch (Exception e)
                 {
                    log(Level.WARNING, new Object[]{"Could not calculate min height from " + getResizeMinHeight(strPrefix), e});
                 }
                 try
                 {
                    iMaxW = getResizeMaxWidth(strPrefix).isEmpty() ?
                            -1 :
                            Integer.parseInt(getResizeMaxWidth(strPrefix));
                 }
                 catch (Exception e)
                 {
                    log(Level.WARNING, new Object[]{"Could not calculate max width from " + getResizeMaxWidth(strPrefix), e});
                 }
                 try
                 {
                    iMaxH = getResizeMaxHeight(strPrefix).isEmpty() ?
                            -1 :
                            Integer.parseInt(getResizeMaxHeight(strPrefix));
                 }
                 catch (Exception e)
                 {
                    log(Level.WARNING, new Object[]{"Could not calculate max height from " + getResizeMaxHeight(strPrefix), e});
                 }
                 try
                 {
                    // Resolution has no empty check: any unparsable value, including an empty one,
                    // leaves -1 without a log entry.
                    iResolution = Integer.parseInt(getResizeResolution(strPrefix));
                 }
                 catch (Exception e)
                 {
                    //
                 }

                 // ** 2B ** Convert image so to get the correct resolution even when processing using resample
                 if (iResolution > 0)
                 {
                    log(Level.FINE,
                        new Object[]{LogUtil.wrapCollapsible("Converts image to get correct resolution",
                                                             "<table class=\"table table-sm\"><tbody>" +
                                                             "<tr><th>Resolution</th><td>" + iResolution + "</td></tr>" +
                                                             "<tr><th>Resample</th><td>" + fResample + "</td></tr>" +
                                                             "</tbody></table>")});
                    // A set resolution triggers a first pass into a temp file with the same safe
                    // name. That pass passes both scales as -1 and applies only resolution,
                    // resample and the Photoshop tags; the resize pass then reads this copy.
                    fileSource2 = LUtil.createTempFile("Corbittemp",
                                                       LUtil.string2safeFileName(fileSourceHandle.getName()));
                    // Index 1 of convertImage's result array is the list of written files;
                    // afterwards only fileSource2 itself is used as the next input.
                    lstFileResult = (List<File>)convertImage(handler,
                                                             fileSourceHandle.getFile(),
                                                             fileSource2,
                                                             iq.getItem(),
                                                             -1,
                                                             -1,
                                                             iResolution,
                                                             fResample,
                                                             fChangePhotoshopResolution)[1];

                    // ** 2B ** Reset photoshop resolution and resolution so they are only done once
                    iResolution = -1;
                    // With iResolution -1 and the Photoshop flag cleared, the second pass writes
                    // no -resample or -density option and no exiftool step.
                    fChangePhotoshopResolution = false;
                 }

                 // ** 3 ** Calculate resize values
                 if (iMinW > 0 ||
                     iMaxW > 0 ||
                     iMinH > 0 ||
                     iMaxH > 0)
                 {
                    // Any positive limit turns resizing on; limits of 0 or below act like unset
                    // ones.
                    fResize = true;
                 }
                 if (fResize)
                 {
                    if (dimSource == null)
                    {
                       // Dimensions are measured here only if orientation did not already measure
                       // them. They are taken from the resolution-pass copy when one exists, since
                       // that is the file the resize pass reads.
                       dimSource = getImageDimension(handler,
                                                     fileSource2 == null ?
                                                     fileSourceHandle :
                                                     new FTFile(fileSource2));
                    }
                    log(Level.FINER, new Object[]{"Source image dimensions: " + dimSource});
                    if (iMinW != -1 &&
                        dimSource.width < iMinW)
                    {
                       // A minimum applies only when the image is smaller and gives a scale above
                       // 1; min width 800 on a 400-pixel-wide image gives 2.0.
                       dScaleMinW = iMinW * 1.0 / dimSource.width;
                    }
                    if (iMaxW != -1 &&
                        dimSource.width > iMaxW)
                    {
                       // A maximum applies only when the image is larger and gives a scale below
                       // 1; max width 1000 on a 4000-pixel-wide image gives 0.25.
                       dScaleMaxW = iMaxW * 1.0 / dimSource.width;
                    }
                    if (iMinH != -1 &&
                        dimSource.height < iMinH)
                    {
                       dScaleMinH = iMinH * 1.0 / dimSource.height;
                    }
                    if (iMaxH != -1 &&
                        dimSource.height > iMaxH)
                    {
                       dScaleMaxH = iMaxH * 1.0 / dimSource.height;
                    }

                    // - Use min scale as max scale if max is not set
                    if (dScaleMaxW == -1)
                    {
                       dScaleMaxW = dScaleMinW;
                    }
                    if (dScaleMaxH == -1)
                    {
                       dScaleMaxH = dScaleMinH;
                    }

                    // - Min scale may not exceed max scale
                    if (dScaleMinW > dScaleMaxW)
                    {
                       dScaleMinW = dScaleMaxW;
                    }
                    if (dScaleMinH > dScaleMaxH)
                    {
                       dScaleMinH = dScaleMaxH;
                    }

                    dsw = dScaleW;
                    dsh = dScaleH;
                    // - Set uninitiated scale W/H to min or max, or to 1.0 if all is uninitialized (MaxH == MinH == -1)
                    dScaleW = dScaleMinW == -1 ?
                              dScaleMaxW == -1 ?
                              1.0 :
                              dScaleMaxW :
                              dScaleMaxW == -1 ?
                              dScaleMinW :
                              dScaleMaxW;
                    dScaleH = dScaleMinH == -1 ?
                              dScaleMaxH == -1 ?
                              1.0 :
                              dScaleMaxH :
                              dScaleMaxH == -1 ?
                              dScaleMinH :
                              dScaleMaxH;

                    dsw2 = dScaleW;
                    dsh2 = dScaleH;

                    // - Set w from h if only h is set
                    if (dScaleW == -1)
                    {
                       dScaleW = dScaleH;
                    }
                    // - Set h from w if only w is set
                    if (dScaleH == -1)
                    {
                       dScaleH = dScaleW;
                    }
                    // - Initialize with scale 1.0 if none is set
                    if (dScaleW == -1 &&
                        dScaleH == -1)
                    {
                       dScaleW = 1.0;
                       dScaleH = 1.0;
                    }

                    dsw3 = dScaleW;
                    dsh3 = dScaleH;
                    // - Use the larger scale for both sides, limited by the max scale of the other side
                    if (fProportion)
                    {
                       // Example: a 4000x3000 image with max width and height 1000 gives 0.25 and
                       // 0.333. Width is not larger, so height is capped at dScaleMaxW 0.25, and
                       // both sides become 0.25, giving 1000x750.
                       if (dScaleW > dScaleH)
                       {
                          // dScaleMaxH is -1 when no height limit applies. A 400x300 image with
                          // only min width 800 therefore uses 2.0 for both sides and becomes
                          // 800x600.
                          if (dScaleMaxH != -1 &&
                              dScaleMaxH < dScaleW)
                          {
                             dScaleW = dScaleMaxH;
                          }
                          dScaleH = dScaleW;
                       }
                       else
                       {
                          if (dScaleMaxW != -1 &&
                              dScaleMaxW < dScaleH)
                          {
                             dScaleH = dScaleMaxW;
                          }
                          dScaleW = dScaleH;
                       }
                    }
                    log(Level.FINER, new Object[]{LogUtil.wrapCollapsible("Scaling",
                                                                          "<table class=\"table table-sm\"><tbody>" +
                                                                          "<tr><th>Width setup</th><td>" + iMinW + " - " + iMaxW + "</td></tr>" +
                                                                          "<tr><th>Height setup</th><td>" + iMinH + " - " + iMaxH + "</td></tr>" +
                                                                          "<tr><th>Width scale</th><td>" + dScaleMinW + " - " + dScaleMaxW + "</td></tr>" +
                                                                          "<tr><th>Height scale</th><td>" + dScaleMinH + " - " + dScaleMaxH + "</td></tr>" +
                                                                          "<tr><th>Scaling (before calc) </th><td>" + dsw + ", " + dsh + "</td></tr>" +
                                                                          "<tr><th>Scaling (after calc) </th><td>" + dsw2 + ", " + dsh2 + "</td></tr>" +
                                                                          "<tr><th>Scaling (after adjustment) </th><td>" + dsw3 + ", " + dsh3 + "</td></tr>" +
                                                                          "<tr><th>Keep aspect</th><td>" + fProportion + "</td></tr>" +
                                                                          "<tr><th>Scaling result</th><td>" + dScaleW + ", " + dScaleH + "</td></tr>" +
                                                                          "</tbody></table>")});
                 }

                 log(Level.FINE,
                     new Object[]{LogUtil.wrapCollapsible("Converts image",
                                                          "<table class=\"table table-sm\"><tbody>" +
                                                          "<tr><th>Size</th><td>" + (fResize ? dScaleW * 100 + " x " + dScaleH * 100 : "no resize") + "</td></tr>" +
                                                          "<tr><th>Resolution</th><td>" + iResolution + "</td></tr>" +
                                                          "<tr><th>Resample</th><td>" + fResample + "</td></tr>" +
                                                          "</tbody></table>")});

                 // ** 4 ** Use ImageMagick to convert to correct target format
                 lstFileResult = (List<File>)convertImage(handler,
                                             fileSource2 == null ?
                                             fileSourceHandle.getFile():
                                             fileSource2,
                                             fileDestination.getLocalFile(),
                                             iq.getItem(),
                                             fResize ? dScaleW * 100 : -1,
                                             fResize ? dScaleH * 100 : -1,
                                             iResolution,
                                             fResample,
                                             fChangePhotoshopResolution)[1];
                 // convertImage receives scales as percentages, so 0.25 becomes 25.0, or -1 when
                 // not resizing. It reads fileSource2 if the resolution pass ran. An empty list
                 // means neither a single output nor any page file was found.
                 if (lstFileResult == null ||
                     lstFileResult.size() < 1)
                 {
                    throw new IOException("Unknown error in conversion process, no result files found");
                 }

                 log(Level.FINER, new Object[]{"Image converted!"});
              }
              catch (Exception e)
              {
                 // Could not find clipping path
                 if (e.getMessage() == null ||
                     e.getMessage().indexOf("Clipping path not found") == -1)
                 {
                    // Any failure other than the missing clipping path, including the empty-result
                    // IOException, is rethrown as a WorkflowRuntimeException with the original
                    // message. A missing clipping path only logs a warning, and the action still
                    // returns true.
                    log(Level.SEVERE, new Object[]{"Error while image processing", e});
                    // Throws the runtime instead
                    throw new WorkflowRuntimeException(WorkflowRuntimeError.UNKNOWN_ERROR, e.getMessage());
                 }
                 else
                 {
                    log(Level.WARNING, new Object[]{"Could not finish execution of image", e});
                 }
              }
     }
     else if (fileSource != null &&
              fileDestination == null)
     {
        // Only the null-destination case is logged; a null source falls through both branches
        // without a message.
        log(Level.WARNING, new Object[]{"File destination was null " +
                                        "(possible reason: destination file exists and no overwrite is set)" +
                                        " for source file " +
                                        (fileSource == null ? "null" : fileSource.getPath()) + "," +
                                        "  " + "data: " + getModelProperties()});
     }
    }
    finally
    {
       // ** 7 ** Post handling
       ServerActionUtil.postHandling(this, handler, iq, fileSource);

       // ** 8 ** Delete temp source file
       if (fileSource2 != null)
       {
          // Post handling runs first, then the resolution-pass temp file is deleted, whether the
          // conversion succeeded or threw.
          LUtil.delete(fileSource2, getTemporaryLogger());
       }
    }

    dimSource = null;
    strPrefix = null;
    lstFileResult = null;

    // true is returned on every path that does not throw, including skipped runs and clipping-path
    // warnings.
    return true;
  }

  /**
   * Builds the ImageMagick arguments as one command-line string. It starts with the quoted source,
   * then adds options in a fixed order, from crop and resize through resolution, orientation,
   * color settings, profiles, dithering, antialias, extra parameters and JPEG settings. It ends
   * with the quoted destination and a newline. A missing clipping path throws from here and aborts
   * the conversion.
   */
  private String writeIMConfig(HandlingModel handler,
                               File fileSource,
                               File fileDestination,
                               IItemWrapper item,
                               double dWScale,
                               double dHScale,
                               int iResolution,
                               boolean fResample)
     throws IOException, ParseException
  {
     String strClippingPath = getCropClippingPath();
     StringBuffer strConfig = new StringBuffer();
     String strResizeFilter = null;
     String strTmp = null;
     File fileICC = null;
     int iQuality = 100;
     boolean fAntialias = false;
     String strSuffixSource = LUtil.getFileSuffix(fileSource.getName());
     String strSuffixDestination = LUtil.getFileSuffix(fileDestination.getName());
     // A differing suffix alone is enough to add the destination below and so produce a conversion
     // command.
     boolean fTypeChange = !strSuffixSource.equals(strSuffixDestination);

     // ** 1 ** Get value for properties
     fAntialias = isAntialias();
     iQuality = getQuality();
     strResizeFilter = getResizeFilter();

     // ** 3 ** Crop clipping path
     if (strClippingPath != null &&
         strClippingPath.length() > 0)
     {
        // The clipping path setting may contain macros, which are rendered against the handler and
        // item before ImageMagick is asked for the geometry.
        strClippingPath = CorbitMacroUtil.renderMacroString(strClippingPath, handler, item);
        // ** Use imagemagick to getting the clipping path geometry
        strTmp = getClippingGeometry(handler, fileSource, strClippingPath);
        // A returned geometry becomes a -crop option placed first, so the crop applies before any
        // resize.
        if (strTmp != null &&
            strTmp.length() > 0)
        {
           strConfig.append(" -crop " + strTmp);
        }
     }

     // ** 4 ** Resize
     // Width and height must both be set to allow resize
     if (dWScale != -1 &&
         dHScale != -1)
     {
        // - The percent sign is doubled in Windows batch files
        strTmp = " -resize " +
                 dWScale +
                 (LUtil.WIN ? "%" : "") +
                 "%" +
                 "x" +
                 dHScale +
                 (LUtil.WIN ? "%" : "") +
                 "%";
        // Example: scales 25.0 and 25.0 give " -resize 25.0%x25.0%" on Unix and " -resize
        // 25.0%%x25.0%%" on Windows.
        strConfig.append(strTmp);
        if (strResizeFilter != null &&
            strResizeFilter.length() > 0)
        {
           // A filter is only written together with a resize, since this block runs only when both
           // scales are set.
           strConfig.append(" -filter " + strResizeFilter);
        }
     }

     // ** 5 ** Set resolution on the file
     if (fResample &&
         iResolution != -1)
     {
        // Resample takes priority over density. With resample off, density is written only when at
        // least one scale is set, so with both scales -1 no ImageMagick option carries the
        // resolution.
        strConfig.append(" -resample " + iResolution + "x" + iResolution);
     }
     // - Always change resolution if resize should be done (but not using resample)
     else if (iResolution != -1 &&
              (dWScale != -1 ||
               dHScale != -1))
     {
        strConfig.append(" -density " + iResolution + "x" + iResolution);
     }

     // ** 6 ** Auto orient based on Exif values
     if (isAutoOrient())
     {
        strConfig.append(" -auto-orient ");
     }

     // ** 7 ** Colorspace and Rendering Intent
     strTmp = getColorspace();
     if (strTmp != null &&
         strTmp.length() > 0)
     {
        strConfig.append(" -colorspace " + strTmp);
     }
     strTmp = getProfileIntent();
     if (strTmp != null &&
         strTmp.length() > 0)
     {
        strConfig.append(" -intent " + strTmp);
     }

     // ** 8 ** Profiles
     strTmp = getICCInputFilePath();
     if (strTmp != null &&
         strTmp.length() > 0)
     {
        fileICC = new File(strTmp);
        if (fileICC.exists() &&
            fileICC.isFile())
        {
           // -profile options act in command order, so the input profile is added before the
           // output profile.
           strConfig.append(" -profile \"" + strTmp + "\"");
        }
        else
        {
           // A configured but missing profile file is skipped with a warning rather than failing
           // the conversion.
           log(Level.WARNING, new Object[]{"Input ICC file can not be found: " + strTmp});
        }
     }
     strTmp = getICCOutputFilePath();
     if (strTmp != null &&
         strTmp.length() > 0)
     {
        fileICC = new File(strTmp);
        if (fileICC.exists() &&
            fileICC.isFile())
        {
           strConfig.append(" -profile \"" + strTmp + "\"");
        }
        else
        {
           log(Level.WARNING, new Object[]{"Output ICC file can not be found: " + strTmp});
        }
     }

     // ** 9 ** Black point compensation
     if (isBlackPointCompensation())
     {
        strConfig.append(" -black-point-compensation ");
     }

     // ** 10 ** Color dithering
     strTmp = getProfileDither();
     // A dither value adds -dither with that value; a non-null empty value turns dithering off
     // with +dither, and null adds nothing.
     if (strTmp != null &&
         strTmp.length() > 0)
     {
        strConfig.append(" -dither " + strTmp);
     }
     else if (strTmp != null &&
              strTmp.length() == 0)
     {
        strConfig.append(" +dither ");
     }

     // ** 11 ** Antialias
     if (fAntialias &&
         strConfig.length() > 0)
     {
        // Antialias is only added when some other option was already written.
        strConfig.append(" -antialias");
     }

     // ** 12 ** Extra parameters
     strTmp = getExtraParameters();
     if (strTmp != null &&
         strTmp.length() > 0)
     {
        // Extra parameters are macro-rendered and appended as raw text, so the batch or bash shell
        // splits them into arguments.
        strTmp = CorbitMacroUtil.renderMacroString(strTmp, handler, item);
        strConfig.append(" " + strTmp);
     }

     // ** 14 ** Jpeg settings
     strTmp = getJpegDCT();
     if (strTmp != null &&
         strTmp.length() > 0)
     {
        strConfig.append(" -define jpeg:dct-method=" + strTmp);
     }
     // This define is appended unconditionally, so from here on strConfig is never empty and the
     // destination is always added below.
     strConfig.append(" -define jpeg:optimize-coding=" + (isJpegOptimized() ? "true" : "false"));
     strTmp = getJpegExtent();
     if (strTmp != null &&
         strTmp.length() > 0)
     {
        // The JPEG extent is the configured number plus the unit's short form from FileSizeUnit.
        // It replaces -quality, which is written only when no extent is set and iQuality is not
        // negative.
        strConfig.append(" -define jpeg:extent=" +
                         strTmp +
                         FileSizeUnit.parse(getJpegExtentUnit()).getShortValue());
     }
     else if (iQuality >= 0)
     {
        strConfig.append(" -quality " + iQuality);
     }

     // ** 11 ** Setup source and destination names
     if (fTypeChange ||
         strConfig.length() > 0)
     {
        // The destination goes after all options, and the newline ends the command line inside the
        // script.
        strConfig.append(" " +
                         "\"" + fileDestination.getPath() + "\"" +
                         "\n");
     }

     strClippingPath = null;
     strResizeFilter = null;
     strTmp = null;
     fileICC = null;
     strSuffixSource = null;
     strSuffixDestination = null;

     // ** 5a ** Image configuration string, append quoted source at front
     return strConfig.length() > 0 ?
            " " + "\"" + fileSource.getPath() + "\"" + strConfig.toString() :
            "";
  }

  /**
   * Reads process inputstream or errorstream and writes to string stringbuffer.
   *
   */
  public static class ProcessReader
     extends Thread
  {
    /**
     * Collected lines; StringBuffer is synchronized, so getString called from another thread sees
     * what run has appended.
     */
    StringBuffer mstr;
    BufferedReader mreader;

    public ProcessReader(String strName, BufferedReader reader)
    {
       // Runs in the thread group LUtil.get returns for "App.mainThreadGroup", and as a daemon, so
       // a reader blocked on an unfinished stream does not keep the JVM running.
       super((ThreadGroup)LUtil.get("App.mainThreadGroup"), strName);
       this.setDaemon(true);
       this.mstr = new StringBuffer();
       this.mreader = reader;
    }

    /**
     * Meant to be read after the process has ended and the thread has been waited on; an earlier
     * call returns only the lines read so far.
     */
    public String getString()
    {
       return this.mstr.toString();
    }

    @Override
    public void run()
    {
       String strLine = null;
       boolean fFirst = true;

       try
       {
          // Read every line until the stream ends
          while ((strLine = mreader.readLine()) != null)
          {
             // readLine drops line terminators and "\n" is put only between lines, so "a\r\nb\r\n"
             // is collected as "a\nb".
             mstr.append(fFirst ?
                         "" :
                         "\n").append(strLine);
             fFirst = false;
          }
       }
       catch (Exception e)
       {
          // A read error ends collection and keeps the text read so far. The reader is closed here
          // and again in finally, so the stream is released on every exit.
          try
          {
             this.mreader.close();
          }
          catch (Exception e1)
          {
             //
          }
       }
       finally
       {
          try
          {
             this.mreader.close();
          }
          catch (Exception e)
          {
             //
          }
       }
    }
  }
}
