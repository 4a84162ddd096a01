/*
 * A serializable provider of a CRS session string and a BookPos JWT for each tenant, site and org
 * unit, plus the BookPos URL.
 */
package net.taldatec.transaction;

import java.io.Serializable;

public interface ICrsProvider extends Serializable {

	String getCRSSessionString(final Integer tenid, final Integer siteId, final String orgUnitId);

	String getBookPosJwt(final Integer tenid, final Integer siteId, final String orgUnitId);

	String getBookPosUrl();
}
