/*
 * Reflection and boxing helpers, plus a native hook for the log level. invoke forwards an argument
 * array to a static invoke(Object[]) method found on a class, and javaClass maps a fixed set of
 * short names to classes. The javaObject methods box primitives into Objects, and the get*Value
 * methods unbox them again.
 */
package com.dranoto.util;

import com.dranoto.dsg.mmap.api.mediareader.StreamInfo;
import com.dranoto.dsg.mmapcodec.Codec;
import com.dranoto.dsg.mmapcodec.CodecFrameParams;
import com.dranoto.dsg.mmapcodec.CodecInitParams;
import com.dranoto.dsg.mmapcodec.CustomImageDecoder;
import com.dranoto.dsg.mmaputils.Timer;
import com.dranoto.dsg.text.TextRendereInitParam;
import com.dranoto.dsg.text.TextRenderer;
import com.dranoto.dsg.text.TextRendererFrameParam;
import com.dranoto.dsg.videothumb.ThumbGeneretor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class JNIUtil
{
	/**
	 * Message levels, numbered 0 to 4.
	 */
	public static final int DRANOTO_MSG_ERROR   = 0;
	public static final int DRANOTO_MSG_WARNING = 1;
	public static final int DRANOTO_MSG_STATS   = 2;
	public static final int DRANOTO_MSG_INFO    = 3;
	public static final int DRANOTO_MSG_GENERAL = 4;
	
	private static final String TAG = JNIUtil.class.getName();
	
	/**
	 * arg[0] chooses the target: a Class is used as it is, and any other object supplies its
	 * runtime class. The whole array, arg[0] included, is passed as the single argument, so the
	 * target needs a public static invoke(Object[]). Fewer than two elements, or any of the caught
	 * reflection errors, returns null, so null can also mean failure.
	 */
	public static Object invoke(Object[] arg)
	{
		if( arg == null || arg.length < 2 )
		{
			return null;
		}
		
		Class cls = null;
		
		if( arg[0] instanceof Class )
		{
			cls = (Class) arg[0];
		}
		else
		{
			cls = arg[0].getClass();
		}
				
		try
		{
			Method m = cls.getMethod("invoke", Object[].class);
			
			return m.invoke(null, new Object[]{arg});
		}
		catch( IllegalAccessException e )
		{
			e.printStackTrace();
		}
		catch( IllegalArgumentException e )
		{
			e.printStackTrace();
		}
		catch( InvocationTargetException e )
		{
			e.printStackTrace();
		}
		catch( NoSuchMethodException e )
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * The match is exact and case-sensitive. An unknown name returns null, and a null name throws.
	 */
	public static Class javaClass( String name )
	{
		if( name.equals("CodecInitParams"))
		{
			return CodecInitParams.class;
		}
		else if( name.equals("Codec") )
		{
			return Codec.class;
		}
		else if( name.equals("CodecFrameParams") )
		{
			return CodecFrameParams.class;
		}
		else if( name.equals("ThumbGeneretor") )
		{
			return ThumbGeneretor.class;
		}
		else if( name.equals("StreamInfo") )
		{
			return StreamInfo.class;
		}
		else if( name.equals("Timer") )
		{
			return Timer.class;
		}
		else if( name.equals("TextRenderer") )
		{
			return TextRenderer.class;
		}
		else if( name.equals("TextRendereInitParam") )
		{
			return TextRendereInitParam.class;
		}
		else if( name.equals("TextRendererFrameParam") )
		{
			return TextRendererFrameParam.class;
		}
		else if( name.equals("TwoJPEG") )
		{
			return CustomImageDecoder.class;
		}
		else
		{
			return null;
		}
	}
	
	public static Object javaObject( int x )
	{
		return (Integer)x;
	}
	
	public static Object javaObject( float x )
	{
		return (Float)x;
	}
	
	public static Object javaObject( long x )
	{
		return (Long)x;
	}
	
	public static Object javaObject( double x )
	{
		return (Double)x;
	}

	
	/**
	 * getLongValue and getFloatValue are plain casts: a null throws on unboxing, and any other
	 * boxed type throws ClassCastException.
	 */
	public static long getLongValue( Object obj )
	{
		return (Long)obj;
	}	
	
	public static float getFloatValue( Object obj )
	{
		return (Float)obj;
	}
	
	/**
	 * More lenient than the other getters: null gives 0, an enum gives its ordinal, and a Boolean
	 * gives 1 or 0. Anything else must be an Integer.
	 */
	public static int getIntValue( Object obj )
	{
		if( obj == null )
		{
			return 0;
		}
		
		if( obj instanceof Enum )
		{
			return ((Enum)obj).ordinal();
		}
		
		if( obj instanceof Boolean )
		{
			return ((Boolean)obj).booleanValue() ? 1 : 0;
		}
		
		return (Integer)obj;
	}

	public static void setLogPriorityLevel(int TrueLevel)
	{
		nativeSetLogPriorityLevel(TrueLevel);
	}

	private static native void nativeSetLogPriorityLevel(int TrueLevel);
}
