/*
 * Lists the widget sizes, split into plain grid sizes and list variants, and maps each size to its
 * default background drawable resource.
 */
package org.elvivio.WidgetSkinsManagerParams;

import org.elvivio.pure_messenger.R;

public class SkinWidgetSize {
	
	public static enum WidgetSizeType 
	{
		SIZE_4x1, 
		SIZE_4x2, 
		SIZE_4x3, 
		SIZE_4x4,
		 
		SIZE_3x2,
		SIZE_2x2, 
		SIZE_2x3, 
		SIZE_2x4,
		
		SIZE_4x1_LIST, 
		SIZE_4x2_LIST,
		SIZE_4x3_LIST, 
		SIZE_4x4_LIST,
		SIZE_4x4XS_LIST,
		SIZE_5x5_LIST,
	};
	
	public static int getDefaultBackgroundRessourceFromType(WidgetSizeType type_p)
	{
		// All eight plain sizes share R.drawable.background. For example, SIZE_3x2 returns
		// background, while SIZE_4x2_LIST falls to a later branch. A null type_p throws
		// NullPointerException here because equals is called on it.
		if ( type_p.equals(WidgetSizeType.SIZE_4x1) || type_p.equals(WidgetSizeType.SIZE_4x2) || 
			type_p.equals(WidgetSizeType.SIZE_4x3) || type_p.equals(WidgetSizeType.SIZE_4x4) || 
			type_p.equals(WidgetSizeType.SIZE_4x4) || type_p.equals(WidgetSizeType.SIZE_3x2) || 
			type_p.equals(WidgetSizeType.SIZE_2x2) || type_p.equals(WidgetSizeType.SIZE_2x3) || 
			type_p.equals(WidgetSizeType.SIZE_2x4) )
		{
			return R.drawable.background;
		}
		else if ( type_p.equals(WidgetSizeType.SIZE_4x1_LIST) )
		{
			return R.drawable.background_list;
		}
		else if ( type_p.equals(WidgetSizeType.SIZE_4x2_LIST) )
		{
			return R.drawable.background_list;
		}
		else if ( type_p.equals(WidgetSizeType.SIZE_4x3_LIST) )
		{
			return R.drawable.background_list;
		}
		else if ( type_p.equals(WidgetSizeType.SIZE_4x4_LIST) )
		{
			return R.drawable.background_list;
		}
		else if ( type_p.equals(WidgetSizeType.SIZE_4x4XS_LIST) )
		{
			return R.drawable.background_list;
		}
		else 
		{
			// Catches SIZE_5x5_LIST and any other value not tested above, so every list variant
			// ends with background_list.
			return R.drawable.background_list;
		}
	}
	
}
