/*
 * Stand-in for the gateway platform (host): the server and login that pooled SFTP connections are kept by.
 */
package kd.ebg.egf.common.framework.sftp.pool;

import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.conf.IParameter;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class SftpPoolKey {
    private String host;
    private int port;
    private String username;
    private String password;
    private String certFileName;
    private String certPassword;
    private String bankLoginID;
    private String customID;

    public static SftpPoolKey buildFromContext() {
        EBContext context = EBContext.getContext();
        IParameter parameter = context.getParameter();
        return new SftpPoolKey(parameter.getBankParameter("ip"),
                Integer.parseInt(parameter.getBankParameter("exchangePort")),
                parameter.getBankParameter("ftp_user_name"),
                parameter.getBankParameter("ftp_password"),
                parameter.getBankParameter("ftp_cert_path"),
                parameter.getBankParameter("ftp_cert_password"),
                context.getBankLoginID(),
                context.getCustomID());
    }
}
