/*
 * Arranges a set of image rectangles, given by their sizes, into a 16:9 frame and rewrites them in
 * place as fractions of that frame. buildLayout tags each rect L when wider than tall and P
 * otherwise, so a square counts as P, then picks a nested builder from the resulting string. Each
 * build() scales and offsets the rects in a working space 16 units wide and 9 tall, using the
 * static scale and offset helpers, and ends with scale(rects) to map that space onto 0..1.
 * Centring steps use bottom or height as if top were 0, so input rects are expected to start at
 * the origin.
 */
package com.dranoto.ixritra;

import android.graphics.RectF;

import java.util.Arrays;

public abstract class LayoutBuilder
{
	public LayoutBuilder(RectF[] rects)
	{
		this.rects = rects;
	}
	
	/**
	 * Shared with every subclass; build() mutates these RectF objects directly, so the caller's
	 * array elements hold the layout afterwards.
	 */
	protected RectF[] rects;
	/**
	 * Arranges rects in the 16x9 working space, normalizes them to 0..1 and returns this.
	 */
	public abstract LayoutBuilder build();
	
	/**
	 * Two pairs side by side: rects 0 and 1 fill the left 8x9 half, rects 2 and 3 the right half,
	 * both centred on y=4.5.
	 */
	public static class Four extends LayoutBuilder
	{
		public Four(RectF[] rects)
		{
			super(rects);
		}

		@Override
		public LayoutBuilder build()
		{
			buildSide(new RectF[]{rects[0],rects[1]});
			buildSide(new RectF[]{rects[2],rects[3]});
			// rects[1].right and bottom are the pair's outer edges after buildSide, because the
			// pair's first rect starts at the origin; subtracting from 8 puts the left pair's
			// right edge on the centre line.
			offset(new RectF[]{rects[0],rects[1]},8-rects[1].right, 4.5f - rects[1].bottom / 2);
			offset(new RectF[]{rects[2],rects[3]},8, 4.5f - rects[3].bottom / 2);
			scale(rects);
			return this;
		}
		
		/**
		 * Joins two rects and fits the pair into an 8x9 box. Two landscapes are stacked, the
		 * second scaled to the first's width; any other mix sits side by side, the second scaled
		 * to the first's height. Example: two 900x1800 portraits make an 1800x1800 block, ratio 1
		 * >= 8/9, so it scales by 8/1800 to 8x8.
		 */
		private void buildSide(RectF[] lengths)
		{
			StringBuilder builder=new StringBuilder();
			for(int i = 0; i < lengths.length; i++)
				if (lengths[i].width() > lengths[i].height())
				{
					builder.append("L");
				}
				else
				{
					builder.append("P");
				}
			
			// Prints the orientation pattern to standard output.
			System.out.println(builder.toString());
			switch (builder.toString())
			{
			case "LL":
				scale(lengths[1], lengths[0].width() / lengths[1].width());
				offset(lengths[1], 0,lengths[0].bottom );
				break;
			default:
				scale(lengths[1], lengths[0].height() / lengths[1].height());
				offset(lengths[1], lengths[0].right, 0);
				break;
			}
			// lengths[1].right and bottom are the block's width and height; a block at least as
			// wide as 8:9 is limited by width, a narrower one by height.
			if (lengths[1].right / lengths[1].bottom >= 8.0 / 9.0)
			{
				scale(lengths, 8.000f / lengths[1].right);
			}
			else
			{
				scale(lengths, 9.000f / lengths[1].bottom);
			}
		}
	}

	/**
	 * Maps the 16x9 working space to fractions: x is divided by 16 and y by 9.
	 */
	protected static void scale(RectF rect)
	{
		scale(rect, 1f / 16f, 1f / 9f);
	}

	protected static void scale(RectF[] rects)
	{
		for (RectF rect : rects)
			scale(rect);
	}

	protected static void scale(RectF rect, float ratio)
	{
		scale(rect, ratio, ratio);
	}

	protected static void scale(RectF[] rects, float ratio)
	{
		scale(rects, ratio, ratio);
	}

	/**
	 * Scales all four edges about the origin, so a rect's position is scaled along with its size.
	 */
	protected static void scale(RectF rect, float xratio, float yratio)
	{
		rect.left *= xratio;
		rect.top *= yratio;
		rect.right *= xratio;
		rect.bottom *= yratio;
	}

	protected static void scale(RectF[] rects, float xratio, float yratio)
	{
		for (RectF rect : rects)
			scale(rect, xratio, yratio);
	}

	protected static void offset(RectF rect, float left, float top)
	{
		rect.offset(left, top);
	}

	protected static void offset(RectF[] rects, float left, float top)
	{
		for(RectF rect : rects) offset(rect, left, top);
	}

	/**
	 * Demo: three portraits and one landscape give the pattern PPPL; the returned builder is
	 * ignored because the rects themselves hold the result.
	 */
	public static void main(String[] args)
	{
		RectF[] rects = new RectF[] { new RectF(0, 0, 900, 1800), new RectF(0, 0, 900, 1800), new RectF(0, 0, 900, 1800), new RectF(0, 0, 1280, 720), };
		
		buildLayout(rects);
		printRect(rects);
	}

	/**
	 * Returns the built layout, or null when the pattern has no builder, such as a single rect, an
	 * empty array, or five or six rects that include a landscape. Example: sizes 1280x720 and
	 * 900x1800 give "LP", handled by LLorLPorPL.
	 */
	public static LayoutBuilder buildLayout(RectF[] rects)
	{
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < rects.length; i++)
			if (rects[i].width() > rects[i].height())
			{
				builder.append("L");
			}
			else
			{
				builder.append("P");
			}
		switch (builder.toString())
		{
		case "LL":
		case "LP":
		case "PL":
			return new LLorLPorPL(rects).build();
		case "PP":
			return new PP(rects).build();
		case "LLL":
			return new LLL(rects).build();
		case "LLP":
			return new LLP(rects).build();
		case "LPP":
			return new LPP(rects).build();
		case "LPL":
			return new LPL(rects).build();
		case "PLL":
			return new PLL(rects).build();
		case "PLP":
			return new PLP(rects).build();
		case "PPL":
			return new PPL(rects).build();
		// Any run of three to six portraits shares P6's single-row layout.
		case "PPP":
		case "PPPPP":
		case "PPPP":
		case "PPPPPP":
			return new P6(rects).build();
		case "PPPL":
			return new PPPL(rects).build();
		case "LPPP":
			return new LPPP(rects).build();
		case "PLLL":
		case "PPLL":
		case "LLLL":
		case "LPPL":
		case "LLLP":
		case "PPLP":
		case "PLPL":
		case "LPLL":
		case "LLPP":
		case "LLPL":
		case "LPLP":
		case "PLLP":
		case "PLPP":
			return new Four(rects).build();
		default:
			return null;
		}
	}
	
	/**
	 * Places two rects in one row at a common height, scales the row to the full width of 16 and
	 * centres each rect vertically. Example: 1280x720 then 900x1800: the second scales by 0.4 to
	 * 360x720 and moves to x=1280, so the row ends at 1640 and is scaled by 16/1640.
	 */
	public static class LLorLPorPL extends LayoutBuilder
	{
		public LLorLPorPL(RectF[] rects)
		{
			super(rects);
		}

		@Override
		public LayoutBuilder build()
		{
			scale(rects[1], rects[0].height() / rects[1].height());
			offset(rects[1], rects[0].width(), 0);
			scale(rects, 16f / rects[1].right);
			offset(rects[0], 0, 4.5f - rects[0].centerY());
			offset(rects[1], 0, 4.5f - rects[1].centerY());
			scale(rects);
			return this;
		}
	}

	/**
	 * Two portraits at full height 9, the first on the left edge and the second on the right edge;
	 * if either is wider than 8, only the wider one is shrunk to width 8.
	 */
	public static class PP extends LayoutBuilder
	{
		public PP(RectF[] rects)
		{
			super(rects);
		}

		@Override
		public LayoutBuilder build()
		{
			scale(rects[0], 9.0f / rects[0].height());
			scale(rects[1], 9.0f / rects[1].height());
			
			if (rects[0].width() > 8 || rects[1].width() > 8)
			{
				if(rects[0].width()>rects[1].width())
					scale(rects[0], 8.0f / rects[0].width());
				else
					scale(rects[1], 8.0f / rects[1].width());
			}
			offset(rects[0], 0, 4.5f- rects[0].height()/2);
			offset(rects[1], 16 - rects[1].right, 4.5f - rects[1].height()/2);

			scale(rects);
			return this;
		}
	}

	/**
	 * The first landscape fills the left half at width 8, centred vertically; the other two are
	 * stacked at a common width in the right half and fitted into 8x9.
	 */
	public static class LLL extends LayoutBuilder
	{
		public LLL(RectF[] rects)
		{
			super(rects);
		}

		@Override
		public LayoutBuilder build()
		{
			scale(rects[0], 8.0f / rects[0].width());
			
			offset(rects[0], 0, 4.5f - rects[0].centerY());

			scale(rects[2], rects[1].width() / rects[2].width());
			offset(rects[2], 0, rects[1].height());
			
			RectF[] smallRects = new RectF[] { rects[1], rects[2] };
			
			scale(smallRects, 8.0f / rects[1].width());
			
			// Example: 1280x720 over 1280x960 stack to 1280x1680, scale to 8x10.5, exceed 9 and
			// shrink by 9/10.5 to about 6.86x9.
			if (smallRects[1].bottom - smallRects[0].top > 9.0f)
			{
				scale(smallRects, 9.0f / (smallRects[1].bottom - smallRects[0].top));
			}
			// Moves the stack to start at x=8 and centres its span, from rects[1].top to
			// rects[2].bottom, on y=4.5.
			offset(smallRects, 8, 4.5f - (rects[1].top + rects[2].bottom) / 2);
			scale(rects);
			return this;
		}
	}

	/**
	 * Two landscapes are stacked in the left half, fitted to width 8 and then capped at height 9;
	 * the portrait is fitted to height 9, capped at width 8 and right-aligned at x=16.
	 */
	public static class LLP extends LayoutBuilder
	{
		public LLP(RectF[] rects)
		{
			super(rects);
		}

		@Override
		public LayoutBuilder build()
		{
			scale(rects[1], rects[0].width() / rects[1].width());
			offset(rects[1], 0, rects[0].bottom);

			RectF[] smallRects = new RectF[] { rects[0], rects[1] };
			
			scale(smallRects, 8.0f / (rects[1].right - rects[0].left));
			
			if (rects[1].bottom - rects[0].top > 9)
			{
				scale(smallRects, 9.0f / (rects[1].bottom - rects[0].top));
			}
			offset(smallRects, 0, 4.5f - (rects[1].bottom - rects[0].top) / 2);

			scale(rects[2], 9.0f / rects[2].height());
			if (rects[2].width() > 8)
			{
				scale(rects[2], 8.0f / rects[2].width());
			}
			offset(rects[2], 16 - rects[2].width(), 4.5f - rects[2].height() / 2);

			scale(rects);
			return this;
		}
	}

	/**
	 * Reorders to landscape, landscape, portrait and reuses LLP; the same RectF objects are moved,
	 * so the caller's array still receives the result.
	 */
	public static class LPL extends LLP{
		public LPL(RectF[] rects) {
			super(new RectF[]{rects[0],rects[2],rects[1]});
		}
	}
	/**
	 * The landscape is fitted into 8x9 at the left edge; the two portraits are joined at a common
	 * height, scaled to height 9, capped at total width 8 and right-aligned at x=16.
	 */
	public static class LPP extends LayoutBuilder
	{
		public LPP(RectF[] rects)
		{
			super(rects);
		}

		@Override
		public LayoutBuilder build()
		{
			scale(rects[0], 8.0f / rects[0].width());
			if (rects[0].height() > 9)
			{
				scale(rects[0], 9.0f / rects[0].height());
			}
			offset(rects[0], 0, 4.5f - rects[0].height() / 2);

			scale(rects[2], rects[1].height() / rects[2].height());
			offset(rects[2], rects[1].width(), 0);
			
			RectF[] smallRects = new RectF[] { rects[1], rects[2] };

			scale(smallRects, 9.0f / (rects[1].bottom - rects[1].top));

			if (rects[2].right - rects[1].left > 8)
			{
				scale(smallRects, 8.0f / (rects[2].right - rects[1].left));
			}
			// 16 minus the pair's width right-aligns it; the pair's height comes from rects[1]
			// alone because both rects share it.
			offset(smallRects, 16 - (rects[2].right - rects[1].left), 4.5f - (rects[1].bottom - rects[1].top) / 2);
			scale(rects);
			return this;
		}
	}

	/**
	 * The two portraits are joined at a common height in the left half, scaled to height 9 and
	 * capped at width 8; the landscape is fitted the same way and right-aligned at x=16.
	 */
	public static class PPL extends LayoutBuilder
	{
		public PPL(RectF[] rects)
		{
			super(rects);
		}

		@Override
		public LayoutBuilder build()
		{
			scale(rects[1], rects[0].height() / rects[1].height());
			offset(rects[1], rects[0].width(), 0);
			
			RectF[] smallRects = new RectF[] { rects[0], rects[1] };

			scale(smallRects, 9.0f / rects[0].height());

			if (rects[1].right - rects[0].left > 8)
			{
				scale(smallRects, 8.0f / (rects[1].right - rects[0].left));
			}
			offset(smallRects, 0, 4.5f - (rects[1].bottom - rects[0].top) / 2);

			scale(rects[2], 9.0f / rects[2].height());
			if (rects[2].width() > 8)
			{
				scale(rects[2], 8.0f / rects[2].width());
			}
			offset(rects[2], 16 - rects[2].width(), 4.5f - rects[2].height() / 2);

			scale(rects);
			return this;
		}
	}

	/**
	 * Joins all rects in one row at the first rect's height, scales the row to width 16, shrinks
	 * it if taller than 9 and centres it vertically.
	 */
	public static class P6 extends LayoutBuilder
	{
		public P6(RectF[] rects)
		{
			super(rects);
		}

		@Override
		public LayoutBuilder build()
		{
			for(int i = 1; i < rects.length; i++)
				scale(rects[i],rects[0].height()/rects[i].height());

			for(int i = 1; i < rects.length; i++)
				offset(rects[i], rects[i-1].right,0);

			scale(rects,16f/rects[rects.length-1].right);
			if(rects[0].height()>9)
			{
				scale(rects, 9f/rects[0].height());
			}
			offset(rects, 0, 4.5f - (rects[0].height()/ 2));
			
			// When the height cap leaves the row short of 16, only the last rect is moved flush
			// with the right edge, leaving the gap before it.
			if(rects[rects.length-1].right<16)
				offset(rects[rects.length-1], 16-rects[rects.length-1].right,0);

			scale(rects);
			return this;
		}
	}

	/**
	 * Mirrors LPPP: the three portraits form a row of width 8 ending at x=8 through the inherited
	 * buildSide, and the landscape is fitted into the right 8x9 half starting at x=8.
	 */
	public static class PPPL extends LPPP
	{
		public PPPL(RectF[] rects)
		{
			super(rects);
		}

		@Override
		public LayoutBuilder build()
		{
			RectF[] smallRects = new RectF[] { rects[0], rects[1], rects[2] };
			buildSide(smallRects);
			offset(smallRects, 8 - smallRects[2].right, 4.5f - smallRects[1].height() / 2);
			
			// Comparing the aspect ratio with 8/9 picks the limiting side, so the rect fills the
			// box in one dimension and fits inside it in the other.
			if(rects[3].width()/rects[3].height()>=8f/9f)
			{
				scale(rects[3], 8f / rects[3].width());
			}else
			{
				scale(rects[3], 9f / rects[3].height());
			}
			offset(rects[3], 8, 4.5f - rects[3].height() / 2);
			scale(rects);
			return this;
		}
	}

	/**
	 * The landscape is fitted into the left 8x9 half and right-aligned at x=8; the three portraits
	 * form a row of width 8 starting at x=8, centred vertically.
	 */
	public static class LPPP extends LayoutBuilder
	{
		public LPPP(RectF[] rects)
		{
			super(rects);
		}

		@Override
		public LayoutBuilder build()
		{
			if(rects[0].width()/rects[0].height()>=8f/9f)
			{
				scale(rects[0], 8f / rects[0].width());
			}else
			{
				scale(rects[0], 9f / rects[0].height());
			}
			offset(rects[0], 8 - rects[0].width(), 4.5f - rects[0].height() / 2);

			RectF[] smallRects = new RectF[] { rects[1], rects[2],rects[3]};
			buildSide(smallRects);
			
			offset(smallRects, 8, 4.5f - smallRects[1].height() / 2);
			scale(rects);
			return this;
		}

		/**
		 * Scales rects 1 and 2 to rect 0's height, chains them left to right and scales the row to
		 * width 8, so the height is whatever that width yields. It expects exactly three rects,
		 * the first at the origin.
		 */
		protected void buildSide(RectF[] lengths)
		{
			scale(lengths[1], lengths[0].height() / lengths[1].height());
			scale(lengths[2], lengths[0].height() / lengths[2].height());

			offset(lengths[1], lengths[0].right, 0);
			offset(lengths[2], lengths[1].right, 0);

			scale(lengths, 8f / lengths[2].right);
		}
	}

	/**
	 * Joins all three at the first rect's height in one row, scales the row to width 16 and
	 * centres it on y=4.5.
	 */
	public static class PLP extends LayoutBuilder
	{
		public PLP(RectF[] rects)
		{
			super(rects);
		}

		@Override
		public LayoutBuilder build()
		{
			scale(rects[1], rects[0].height() / rects[1].height());
			scale(rects[2], rects[0].height() / rects[2].height());
			
			offset(rects[1], rects[0].right, 0);
			offset(rects[2], rects[1].right, 0);

			scale(rects, 16f / rects[2].right);
			offset(rects, 0, 4.5f - rects[0].height() / 2);
			scale(rects);
			return this;
		}
	}

	/**
	 * The portrait sits on the left edge at height 9, capped at width 8; the two landscapes are
	 * stacked at a common width, fitted to width 8, capped at height 9 and right-aligned at x=16.
	 */
	public static class PLL extends LayoutBuilder
	{
		public PLL(RectF[] rects)
		{
			super(rects);
		}

		@Override
		public LayoutBuilder build()
		{
			scale(rects[0], 9.0f / rects[0].height());
			
			if (rects[0].width() > 8)
			{
				scale(rects[0], 8.0f / rects[0].width());
			}
			offset(rects[0], 0, 4.5f - rects[0].height() / 2);

			scale(rects[2], rects[1].width() / rects[2].width());
			offset(rects[2], 0, rects[1].bottom);
			
			RectF[] smallLen = new RectF[] { rects[1], rects[2] };

			scale(smallLen, 8f / rects[1].width());
			
			if (rects[2].bottom - rects[1].top > 9)
			{
				scale(smallLen, 9f / (rects[2].bottom - rects[1].top));
			}
			offset(smallLen, 16 - rects[2].width(), 4.5f - (rects[2].bottom - rects[1].top) / 2);
			scale(rects);
			return this;
		}
	}

	/**
	 * Debug print: scales the normalized rects to a 128x18 character grid and prints, for each
	 * cell, the index of the first rect containing it, or * for none. The scaling is applied to
	 * the rects themselves.
	 */
	private static void printRect(RectF[] rects)
	{
		System.out.println(Arrays.toString(rects));
		scale(rects, 128, 18);
		for (int y = 0; y < 18; y++)
		{
			for (int x = 0; x < 128; x++)
			{
				boolean found = false;
				int index = 0;
				for (index = 0; index < rects.length; index++)
				{
					if (rects[index].contains(x, y))
					{
						found = true;
						break;
					}
				}
				if (!found)
				{
					System.out.print("*");
				}
				else
				{
					System.out.print(index);
				}
			}
			System.out.println();
		}
	}

	@Override
	public String toString()
	{
		return "LayoutBuilder{" +
				"rects=" + Arrays.toString(rects) +
				'}';
	}
}
