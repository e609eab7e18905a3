/*
 * Subclass of TvAppActivity that adds nothing and inherits all its behavior.
 */
package com.talmefen.smarttv.ktv;

import com.prisavo.wae.tvapp.TvAppActivity;

public class TvApp2Activity extends TvAppActivity {
}
