/*
 * A detail line of an MT940/MT942 file. It is a DetailInfo, so it is saved per account through
 * DetailInfoService the same way the codeless handlers save their details.
 */
package kd.ebg.aqap.proxy.oversea.entity;

import kd.ebg.aqap.common.model.DetailInfo;

public class OverseaDetail extends DetailInfo {
}
