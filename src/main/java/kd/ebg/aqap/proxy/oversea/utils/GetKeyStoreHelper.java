/*
 * Reads the armored PGP keys kept in the certificate store under a bank config ID for the current
 * context's bank login and custom ID. The stored content is decoded the way
 * OverseaSFTPUtils.getFtpCert decodes the SFTP key: cipher info, Base64 by cipher version, then
 * decryptProxyCert.
 */
package kd.ebg.aqap.proxy.oversea.utils;

import java.util.Base64;

import kd.ebg.aqap.common.model.CertInfo;
import kd.ebg.aqap.common.model.repository.UserCertRepository;
import kd.ebg.aqap.common.utils.SpringContextUtil;
import kd.ebg.egf.common.context.EBContext;
import kd.ebg.egf.common.framework.security.manage.AESCipherSecurity;
import kd.ebg.egf.common.framework.security.manage.CipherInfo;
import kd.ebg.egf.common.utils.DesUtil;
import kd.ebg.egf.common.utils.string.StringUtils;

public class GetKeyStoreHelper {

    public static String getPgpPrivateKey(String bankConfigID) {
        return getKey(bankConfigID);
    }

    public static String getPgpPublicKey(String bankConfigID) {
        return getKey(bankConfigID);
    }

    /**
     * Returns null when the store holds no key under the config ID.
     */
    private static String getKey(String bankConfigID) {
        EBContext context = EBContext.getContext();
        UserCertRepository userCertRepository = SpringContextUtil.getBean(UserCertRepository.class);
        CertInfo certInfo = userCertRepository.findBankLoginCertByBankLoginIDAndBankConfigIDAndCustomID(
                bankConfigID, context.getBankLoginID(), context.getCustomID());
        if (certInfo == null) {
            return null;
        }
        CipherInfo cipherInfo = SpringContextUtil.getBean(AESCipherSecurity.class).getCipherInfo(certInfo.getFileContent());
        byte[] fileBytes = cipherInfo.getCipherVersion() == 0
                ? Base64.getDecoder().decode(cipherInfo.getCipherData())
                : org.apache.commons.codec.binary.Base64.decodeBase64(cipherInfo.getCipherData());
        byte[] fileContent = DesUtil.decryptProxyCert(fileBytes, certInfo.getCustomID(),
                cipherInfo.getCipherVersion(), certInfo.getCertID());
        return StringUtils.byteToString(fileContent);
    }
}
