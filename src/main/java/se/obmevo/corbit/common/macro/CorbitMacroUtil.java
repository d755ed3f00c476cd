package se.obmevo.corbit.common.macro;

import java.io.File;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.zip.ZipEntry;

import se.obmevo.IFileItem;
import se.obmevo.IItemWrapper;
import se.obmevo.bucket.IBucketItem;
import se.obmevo.corbit.common.BucketModel;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.corbit.common.IFileTrainFileItem;
import se.obmevo.corbit.common.util.FTUtil;
import se.obmevo.core.email.LEmailAttachment;
import se.obmevo.core.email.LEmailData;
import se.obmevo.core.ftp.LFtpFile;

/**
 * Parses and renders macro texts (see MacroContainer for the syntax). The macros:
 * <ul>
 * <li>F, E, FILE_NAME, FILE_PATH, FOLDER_PATH, FILE_SIZE: the handled file (name without
 * extension, extension with its dot, name, path, folder, size in bytes); FILE_CONTENT its
 * content</li>
 * <li>D, D(format), D(format,+days): the date (default format yyyy-MM-dd), days added or
 * subtracted</li>
 * <li>CASE(left op right,valueIfTrue,valueIfFalse) with op ==, !=, &lt;, &lt;=, &gt;, &gt;=
 * (numbers when both sides are numbers, else texts)</li>
 * <li>MATH(op,a,b[,decimals]) with op +, -, *, /; DATE_COMPARE(date1,format1,date2,format2): the
 * seconds from date2 to date1</li>
 * <li>WORKFLOW_NAME, WORKFLOW_BUCKET(key), OBJECT_BUCKET(key), SYSTEM_BUCKET(key)</li>
 * <li>EMAIL_SUBJECT, EMAIL_FROM, EMAIL_TO</li>
 * <li>INDEX, FREE_INDEX: in file names, the running number and the first number that gives a
 * name not yet in the destination folder</li>
 * </ul>
 * Macros whose data is missing (e.g. no handling in a preview) give an empty text; unknown
 * macros are kept as written.
 */
public class CorbitMacroUtil
{
	/**
	 * What macros are rendered for.
	 */
	private static class Context
	{
		HandlingModel mhandler;
		IItemWrapper mitem;
		IFileItem mfile;
		LFtpFile mfileFTP;
		LEmailData memail;
		ZipEntry mzip;
		IFileItem mfolderResult;
		int miIndex = 1;
		int miFreeIndex = -1;
		
		/** Name of the handled file, null when there is none. */
		String getFileName()
		{
			if (mzip != null) return new File(mzip.getName()).getName();
			if (mfile != null) return mfile.getFileName();
			if (mfileFTP != null) return mfileFTP.getFileName();
			if (mitem instanceof LEmailAttachment) return ((LEmailAttachment) mitem).getAttachmentName();
			return mitem == null ? null : mitem.getName();
		}
	}
	
	
	public static MacroContainer parseMacroText(String strText) throws ParseException
	{
		return MacroContainer.parse(strText);
	}
	
	
	/**
	 * Renders a parsed text for the handling and the typed items (null where the item is of
	 * another type).
	 */
	public static MacroResultContainer renderMacro(MacroContainer macro, HandlingModel handler, IItemWrapper item, IFileTrainFileItem file, LFtpFile fileFTP, LEmailData email) throws ParseException
	{
		Context ctx = createContext(handler, item);
		if (file != null) ctx.mfile = file;
		if (fileFTP != null) ctx.mfileFTP = fileFTP;
		if (email != null) ctx.memail = email;
		return render(macro, ctx);
	}
	
	
	/**
	 * Renders a text for the handling and its item.
	 */
	public static MacroResultContainer renderMacro(String strText, HandlingModel handler, IItemWrapper item) throws ParseException
	{
		return render(parseMacroText(strText), createContext(handler, item));
	}
	
	
	public static String renderMacroString(String strText, HandlingModel handler, IItemWrapper item) throws ParseException
	{
		return renderMacro(strText, handler, item).toString();
	}
	
	
	/**
	 * Renders a file name: F and E come from the zip entry when given, else from the file; INDEX
	 * is iIndex and FREE_INDEX the first number from iUseThisFreeIndex (1 when below 1) whose
	 * name does not exist in the result folder.
	 */
	public static String renderFilePathMacro(MacroContainer macro, HandlingModel handler, IItemWrapper item, IFileItem file, ZipEntry zip, IFileItem folderResult, LFtpFile fileFTP, LEmailData email, int iIndex, int iUseThisFreeIndex) throws ParseException
	{
		Context ctx = createContext(handler, item);
		ctx.mfile = file;
		ctx.mzip = zip;
		ctx.mfolderResult = folderResult;
		if (fileFTP != null) ctx.mfileFTP = fileFTP;
		if (email != null) ctx.memail = email;
		ctx.miIndex = iIndex;
		
		if (!usesMacro(macro, "FREE_INDEX") || folderResult == null) return render(macro, ctx).toString();
		
		String strName = null;
		for (ctx.miFreeIndex = Math.max(1, iUseThisFreeIndex); ; ctx.miFreeIndex++)
		{
			strName = render(macro, ctx).toString();
			if (!folderResult.appendFileName(strName).fileExists()) return strName;
		}
	}
	
	
	private static Context createContext(HandlingModel handler, IItemWrapper item)
	{
		Context ctx = new Context();
		ctx.mhandler = handler;
		ctx.mitem = item;
		if (item instanceof IFileItem) ctx.mfile = (IFileItem) item;
		if (item instanceof LFtpFile) ctx.mfileFTP = (LFtpFile) item;
		if (item instanceof LEmailData) ctx.memail = (LEmailData) item;
		if (handler != null)
		{
			if (ctx.mfile == null && ctx.mfileFTP == null && handler.getFile() != null) ctx.mfile = handler.getFile();
			if (ctx.mfileFTP == null && ctx.mfile == null) ctx.mfileFTP = handler.getFTPFile();
			if (ctx.memail == null) ctx.memail = handler.getEmail();
		}
		return ctx;
	}
	
	
	private static boolean usesMacro(MacroContainer macro, String strName)
	{
		for (Object part : macro.parts())
		{
			if (!(part instanceof MacroContainer.Call)) continue;
			MacroContainer.Call call = (MacroContainer.Call) part;
			if (call.mstrName.equals(strName)) return true;
			for (MacroContainer mcParam : call.mlstParam) if (usesMacro(mcParam, strName)) return true;
		}
		return false;
	}
	
	
	private static MacroResultContainer render(MacroContainer macro, Context ctx) throws ParseException
	{
		MacroResultContainer mr = new MacroResultContainer();
		for (Object part : macro.parts())
		{
			if (part instanceof String) mr.add(new AMacroResult.Text((String) part));
			else renderCall((MacroContainer.Call) part, ctx, mr);
		}
		return mr;
	}
	
	
	private static String param(MacroContainer.Call call, int iIndex, Context ctx) throws ParseException
	{
		return iIndex < call.mlstParam.size() ? render(call.mlstParam.get(iIndex), ctx).toString() : "";
	}
	
	
	private static void renderCall(MacroContainer.Call call, Context ctx, MacroResultContainer mr) throws ParseException
	{
		String strFileName = ctx.getFileName();
		String str = null;
		
		switch (call.mstrName)
		{
		case "F": str = strFileName == null ? "" : strFileName.lastIndexOf('.') < 0 ? strFileName : strFileName.substring(0, strFileName.lastIndexOf('.')); break;
		case "E": str = strFileName == null || strFileName.lastIndexOf('.') < 0 ? "" : strFileName.substring(strFileName.lastIndexOf('.')); break;
		case "FILE_NAME": str = strFileName == null ? "" : strFileName; break;
		case "FILE_PATH": str = ctx.mfile != null ? ctx.mfile.getFilePath() : ctx.mfileFTP != null ? ctx.mfileFTP.getFilePath() : ""; break;
		case "FOLDER_PATH": str = ctx.mfile != null ? ctx.mfile.getParentFilePath() : ctx.mfileFTP != null ? ctx.mfileFTP.getParentFilePath() : ""; break;
		case "FILE_SIZE": str = ctx.mfile != null ? "" + ctx.mfile.fileSize() : ctx.mfileFTP != null ? "" + ctx.mfileFTP.fileSize() : ""; break;
		case "FILE_CONTENT":
			if (ctx.mfile != null && ctx.mfile.getLocalFile() != null) mr.add(new MacroResultFile(ctx.mfile.getLocalFile().toPath()));
			return;
		case "D": str = renderDate(call, ctx); break;
		case "CASE": renderCase(call, ctx, mr); return;
		case "MATH": str = renderMath(call, ctx); break;
		case "DATE_COMPARE":
			str = "" + (parseDate(param(call, 0, ctx), param(call, 1, ctx)) - parseDate(param(call, 2, ctx), param(call, 3, ctx))) / 1000L;
			break;
		case "WORKFLOW_NAME": str = ctx.mhandler == null || ctx.mhandler.getWorkflow() == null ? "" : ctx.mhandler.getWorkflow().getName(); break;
		case "WORKFLOW_BUCKET":
			str = ctx.mhandler == null || ctx.mhandler.getWorkflow() == null || ctx.mhandler.getWorkflow().getWorkflowSetupModel() == null ? null 
					: toText(ctx.mhandler.getWorkflow().getWorkflowSetupModel().getWorkflowBucket(param(call, 0, ctx)));
			break;
		case "OBJECT_BUCKET":
			IBucketItem bucket = ctx.mhandler == null ? null : ctx.mhandler.getStrongBucketValue(param(call, 0, ctx));
			if (bucket instanceof MacroResultContainer) for (AMacroResult res : ((MacroResultContainer) bucket).results()) mr.add(res.copy());
			else if (bucket instanceof AMacroResult) mr.add(((AMacroResult) bucket).copy());
			else mr.add(new AMacroResult.Text(toText(bucket)));
			return;
		case "SYSTEM_BUCKET":
			BucketModel modBucket = FTUtil.getSystemBucketManager() == null ? null : FTUtil.getSystemBucketManager().getSystemBucketWithKey(param(call, 0, ctx));
			str = modBucket == null ? "" : modBucket.getValue();
			break;
		case "EMAIL_SUBJECT": str = ctx.memail == null ? "" : ctx.memail.getSubject(); break;
		case "EMAIL_FROM": str = ctx.memail == null ? "" : ctx.memail.getFromAddress(); break;
		case "EMAIL_TO": str = ctx.memail == null ? "" : ctx.memail.getToAddress(); break;
		case "INDEX": str = "" + ctx.miIndex; break;
		case "FREE_INDEX": str = "" + Math.max(1, ctx.miFreeIndex); break;
		default:
			// Unknown macros stay as they were written
			StringBuilder sb = new StringBuilder("%").append(call.mstrName);
			if (!call.mlstParam.isEmpty())
			{
				sb.append('(');
				for (int i = 0; i < call.mlstParam.size(); i++) sb.append(i > 0 ? "," : "").append(param(call, i, ctx));
				sb.append(')');
			}
			str = sb.append('%').toString();
		}
		mr.add(new AMacroResult.Text(str));
	}
	
	
	private static String toText(Object obj)
	{
		return obj == null ? "" : obj.toString();
	}
	
	
	/**
	 * D, D(format) or D(format,+days) (the days may also come first).
	 */
	private static String renderDate(MacroContainer.Call call, Context ctx) throws ParseException
	{
		String strFormat = "yyyy-MM-dd";
		int iDays = 0;
		
		for (int i = 0; i < call.mlstParam.size(); i++)
		{
			String strParam = param(call, i, ctx).trim();
			if (strParam.matches("[+-]\\d+")) iDays = Integer.parseInt(strParam.startsWith("+") ? strParam.substring(1) : strParam);
			else if (!strParam.isEmpty()) strFormat = strParam;
		}
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.DAY_OF_MONTH, iDays);
		try {return new SimpleDateFormat(strFormat).format(cal.getTime());}
		catch (IllegalArgumentException e) {throw new ParseException("Invalid date format " + strFormat, 0);}
	}
	
	
	private static long parseDate(String strDate, String strFormat) throws ParseException
	{
		try {return new SimpleDateFormat(strFormat.isEmpty() ? "yyyy-MM-dd" : strFormat).parse(strDate.trim()).getTime();}
		catch (IllegalArgumentException e) {throw new ParseException("Invalid date format " + strFormat, 0);}
	}
	
	
	private static final String[] CASE_OPERATORS = {"==", "!=", "<=", ">=", "<", ">"};
	
	
	private static void renderCase(MacroContainer.Call call, Context ctx, MacroResultContainer mr) throws ParseException
	{
		String strCondition = param(call, 0, ctx);
		String strOp = null;
		int iOp = -1;
		
		// The first operator in the condition; a two-character operator wins at the same place
		for (String strOpT : CASE_OPERATORS)
		{
			int i = strCondition.indexOf(strOpT);
			if (i >= 0 && (iOp < 0 || i < iOp)) 
			{
				iOp = i;
				strOp = strOpT;
			}
		}
		if (strOp == null) throw new ParseException("No comparison in CASE condition: " + strCondition, 0);
		
		String strLeft = strCondition.substring(0, iOp).trim();
		String strRight = strCondition.substring(iOp + strOp.length()).trim();
		int iCompare;
		try {iCompare = new BigDecimal(strLeft).compareTo(new BigDecimal(strRight));}
		catch (NumberFormatException e) {iCompare = strLeft.compareTo(strRight);}
		
		boolean fTrue;
		switch (strOp)
		{
		case "==": fTrue = iCompare == 0; break;
		case "!=": fTrue = iCompare != 0; break;
		case "<=": fTrue = iCompare <= 0; break;
		case ">=": fTrue = iCompare >= 0; break;
		case "<": fTrue = iCompare < 0; break;
		default: fTrue = iCompare > 0; break;
		}
		
		int iParam = fTrue ? 1 : 2;
		if (iParam < call.mlstParam.size()) for (AMacroResult res : render(call.mlstParam.get(iParam), ctx).results()) mr.add(res);
	}
	
	
	/**
	 * MATH(op,a,b[,decimals]); the result without trailing zeros.
	 */
	private static String renderMath(MacroContainer.Call call, Context ctx) throws ParseException
	{
		String strOp = param(call, 0, ctx).trim();
		BigDecimal bd1, bd2, bdResult;
		
		try
		{
			bd1 = new BigDecimal(param(call, 1, ctx).trim());
			bd2 = new BigDecimal(param(call, 2, ctx).trim());
		}
		catch (NumberFormatException e) {throw new ParseException("MATH needs two numbers", 0);}
		
		switch (strOp)
		{
		case "+": bdResult = bd1.add(bd2); break;
		case "-": bdResult = bd1.subtract(bd2); break;
		case "*": bdResult = bd1.multiply(bd2); break;
		case "/":
			if (bd2.signum() == 0) throw new ParseException("MATH division by zero", 0);
			bdResult = bd1.divide(bd2, MathContext.DECIMAL64);
			break;
		default: throw new ParseException("Unknown MATH operator " + strOp, 0);
		}
		
		if (call.mlstParam.size() > 3)
		{
			try {bdResult = bdResult.setScale(Integer.parseInt(param(call, 3, ctx).trim()), RoundingMode.HALF_UP);}
			catch (NumberFormatException e) {throw new ParseException("MATH decimal count is no number", 0);}
		}
		bdResult = bdResult.stripTrailingZeros();
		return bdResult.scale() < 0 ? bdResult.setScale(0).toPlainString() : bdResult.toPlainString();
	}
}
