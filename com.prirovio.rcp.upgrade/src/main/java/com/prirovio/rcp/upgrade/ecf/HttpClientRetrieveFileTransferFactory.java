/*
 * StartupCheckTest expects ECF to use this factory for http and https; each call returns a new
 * UrlConnectionRetrieveFileTransfer, so downloads share no transfer state.
 */
package com.prirovio.rcp.upgrade.ecf;

import org.eclipse.ecf.filetransfer.service.IRetrieveFileTransfer;
import org.eclipse.ecf.filetransfer.service.IRetrieveFileTransferFactory;
import org.eclipse.ecf.provider.filetransfer.retrieve.UrlConnectionRetrieveFileTransfer;

/**
 * http/https 文件下载工厂，下载交给 ECF 的 UrlConnectionRetrieveFileTransfer。
 */
public class HttpClientRetrieveFileTransferFactory implements IRetrieveFileTransferFactory {

	@Override
	public IRetrieveFileTransfer newInstance() {
		return new UrlConnectionRetrieveFileTransfer();
	}
}
