/*
 * Checks that the crypto provider is installed and working, then fills the applet with a
 * certificate panel and signs data with the certificate the user picks there. The panel's sign
 * event calls signData. signData takes Base64 input pushed from the page through setSignData, or
 * else from the SignData applet parameter. It signs the decoded bytes on a SwingWorker thread
 * while an application-modal wait dialog is shown, verifies the signature twice and hands the
 * Base64 result to the page through AppletCallbacks. getSigner tries the key with no password
 * first and asks the user for one only on UnrecoverableKeyException. When the debugFolder
 * parameter is set, each intermediate form of the data is also written to files under the user's
 * temporary directory.
 */
package ru.ralvotec.applet;

import com.objsys.asn1j.runtime.Asn1Exception;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.security.AccessController;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivilegedAction;
import java.security.ProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;

import ru.ralvotec.crypto.CryptoProvider;
import ru.ralvotec.crypto.SignFactory;
import ru.ralvotec.crypto.SignVerificationResult2;
import ru.ralvotec.crypto.Signer;
import ru.ralvotec.crypto.Util;
import ru.ralvotec.crypto.Verifier;

/**
 * Класс-аплет. Запускает панель выбора сертификата. На основании данных из
 * этой панели выполняет подпись данных.
 *
 */
public class CryptoApplet extends Applet {
    private static final long serialVersionUID = 1L;

    /** Данные для подписи */
    private String signData;

    /* (non-Java-doc)
	 * @see java.applet.Applet#Applet()
	 */
    public CryptoApplet() {
        super();
    }

    public static void main(String[] args) {
    }

    /* (non-Java-doc)
	 * @see java.applet.Applet#stop()
	 */
    public void stop() {
        System.out.println("Аплет остановлен.");
        super.stop();
    }

    /* (non-Java-doc)
	 * @see java.applet.Applet#start()
	 */
    public void start() {
        // The provider checks run on every start, before any UI is added. On failure only a
        // read-only error area is added and handlingStartApplet is never reached, so the page gets
        // no started callback.
        super.start();

        /*
         * Проверяем наличие и корректность установки КриптоПро. 
         * При отсутвии - выводим сообщение об ошибке на форму аплета
         */
        if (!Util.checkJCP()) {
            System.out.println("КриптоПро JCP не найден.");
            showErrorMessage("КриптоПро JCP не найден.");
            return;
        } else if (!Util.checkJCPwork()) {
            System.out.println(
                    "Криптопровайдер КриптоПро JCP установлен некорректно. " +
                    "Не пройдена проверка работоспособности.");
            showErrorMessage("Криптопровайдер КриптоПро JCP установлен некорректно. " +
                    "Не пройдена проверка работоспособности.");
            return;
        }

        /*
         * Создаем и заполняем форму аплета элементами выбора сертификата и 
         * подписи данных.
         */
        System.out.println("Аплет запущен.");

        /* будем заполнять все пространство */
        setLayout(new GridBagLayout());

        // A single cell that stretches in both directions, so the certificate panel fills the
        // whole applet area.
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;

        // The panel reports the user's choice through this handler, and signData receives the key
        // store, alias and certificate carried by the event.
        final CertificatesPanel certificatePanel = new CertificatesPanel(this, new SignHandler() {
            @Override
            public void onSignEvent(SignEvent event) {
                signData(event.getKeyStore(), event.getAlias(), event.getCertificate());
            }
        });
        add(certificatePanel, constraints);

        /* 
         * Обработчик стартового события. Будем использовать для получения
         * JavaScript функции, которая вызывает аплет и передает в неё данные
         * для подписи.
         */
        handlingStartApplet();
    }

    /**
     * Вывод сообщения об ошибке на форму аплета с помощью виджета JTextArea.
     * @param message - выводимое сообщение
     */
    private void showErrorMessage(String message) {
        // Read-only text with word wrapping keeps long messages within the applet's width.
        JTextArea errorFieald = new JTextArea();
        errorFieald.setText(message);
        errorFieald.setEditable(false);
        errorFieald.setAutoscrolls(true);
        errorFieald.setLineWrap(true);
        errorFieald.setWrapStyleWord(true);
        errorFieald.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));

        /* Добавляем ScrollPane на случай, если сообщений будет много */
        JScrollPane scrollMsg = new JScrollPane(errorFieald);
        // The preferred size equals the applet's current size, so under a layout that honours
        // preferred sizes the pane covers the whole applet.
        scrollMsg.setPreferredSize(this.getSize());

        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.BOTH;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        add(scrollMsg, constraints);
    }


    /**
     * Проверка строки на пустоту
     * @param string - проверяемая строка
     * @return - true - строка пуста или null
     *           false - в остальных случаях
     */
    private boolean isNullOrEmptyString(String string) {
        // True for null or a zero-length string; a string of spaces counts as non-empty.
        if (string == null || string.length() == 0)
            return true;

        return false;
    }

    /**
     * Для отладки. Дамп данных в файл.
     * Директория debugFolder берется внутри временной директории пользователя (java.io.tmpdir),
     * путь вне ее не принимается. Проверка наличия директории. Если ее нет, то создаем.
     * @param fileName - имя файла
     * @param data - данные
     */
    private void toFile(final String fileName, final byte[] data) {
        // Dumping happens only when the debugFolder applet parameter is non-empty; otherwise the
        // method returns before touching the file system.
        final String folder = getParameter("debugFolder");
        if (isNullOrEmptyString(folder))
            return;

        /* 
         * Записываем данные в файл
         */
        AccessController.doPrivileged(new PrivilegedAction<Object>() {
            @Override
            public Object run() {
                // Run inside doPrivileged so the file operations are checked against this code's
                // own permissions rather than those of its callers, such as page script calling
                // setSignData.
                try {
                    /* Директория остается внутри временной директории */
                    Path tmp = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile().toPath();
                    // Both paths are canonicalised, so '..' segments and symbolic links are
                    // resolved before the check. With tmpdir /tmp, folder 'dbg' gives /tmp/dbg and
                    // passes, while '../etc' gives /etc and is rejected. An absolute folder
                    // replaces tmp in resolve and passes only if it lies under tmp.
                    File dir = tmp.resolve(folder).toFile().getCanonicalFile();
                    // Path.startsWith compares whole name elements, so /tmpx does not count as
                    // inside /tmp.
                    if (!dir.toPath().startsWith(tmp)) {
                        System.out.println("Директория для отладки вне временной директории: " + folder);
                        return null;
                    }

                    /* Создаем директорию */
                    dir.mkdirs();
                    // Each call site passes a fixed name, so a repeated dump replaces the previous
                    // file of the same name.
                    File file = new File(dir, fileName);

                    /* удаем файл, если он существует */
                    if (file.exists())
                        file.delete();

                    /* пишем данные в файл */
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        // try-with-resources closes the stream even when write fails. IOExceptions
                        // from opening or writing are printed here; failures earlier, such as
                        // during canonicalisation, reach the outer catch, which prints the folder
                        // and file name.
                        fos.write(data);
                        fos.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } catch (Exception ex) {
                    System.out.println("Ошибка записи в файл: " + new File(folder, fileName) + ": " + ex.getMessage());
                }

                return null;
            }
        });
    }

    /**
     * Проверка подписи
     * @param data - данные
     * @param signedData - подписанные данные
     * @throws Exception
     */
    private void checkSign(final byte[] data, final byte[] signedData) throws Exception {
        //create verifier
        Verifier verifier = SignFactory.makeVerifier(CryptoProvider.ZalteVioJCP);

        //make validation
        SignVerificationResult2 vRes = verifier.simpleVerificationCMSSignature(data, signedData);

        // The original data is passed separately from the signature. An invalid result becomes an
        // exception, which the SwingWorker's catch in signData turns into an error dialog.
        if (!vRes.isSignatureValid()) {
            throw new Exception("Ошибка проверки подписи: " + vRes.getErrorDescription());
        }

        System.out.println("Проверка подписи прошла успешно");
    }

    /**
     * Подпись данных выбранным сертификатом
     * @param keyStore - хранилище ключей (текущей пользователь, локальный компьютер)
     * @param alias - псевдоним
     * @param certificate - сертификат
     */
    private void signData(final String keyStore, final String alias, final X509Certificate certificate) {
        // Data pushed from the page through setSignData wins; the SignData parameter is used only
        // when that field is null or empty. Example: with signData null and SignData 'aGk=', the
        // two bytes 'hi' are signed.
        final String localSignData = isNullOrEmptyString(signData) ? getParameter("SignData") : signData;
        // With neither source, the user sees an error dialog and no worker, wait dialog or
        // callback is started.
        if (isNullOrEmptyString(localSignData)) {
            System.out.println("Нет данных для подписания.");
            JOptionPane.showMessageDialog(CryptoApplet.this,
                    new String[]{"Нет данных для подписания."},
                    "Ошибка", JOptionPane.ERROR_MESSAGE);
            return;
        }

        /* Подпись данных будем выполнять в отдельном потоке с помощью SwingWorker */
        SwingWorker<Void, Void> signWorker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                System.out.println("Подписание данных");

                try {
                    // getSigner returns null when the user cancels the password prompt. Nothing is
                    // then signed or sent, and the worker simply finishes, which closes the wait
                    // dialog.
                    Signer signer = getSigner(keyStore, alias);
                    if (signer != null) {

                        /* debug */
                        toFile("1_data.txt", localSignData.getBytes());

                        // MIME decoding ignores characters outside the Base64 alphabet, such as
                        // line breaks. A decoding error comes out as a RuntimeException, which the
                        // generic catch below handles.
                        byte[] decodedSignData = Utils.base64Decode(localSignData);
                        /* debug */
                        toFile("2_decodedData.txt", decodedSignData);

                        // The decoded bytes are signed, not the Base64 text, so the page must
                        // Base64-encode its data before passing it in.
                        byte[] sign = signer.makeSign(decodedSignData);
                        /* debug */
                        toFile("3_signedData.txt", sign);

                        // MIME encoding inserts '\n' after every 76 characters, so the string
                        // handed to the page may contain line breaks.
                        String encodedSign = Utils.base64Encode(sign);
                        /* debug */
                        toFile("4_encodedSignedData.txt", encodedSign.getBytes());
                        System.out.println("Данные подписаны: " + encodedSign);

                        /* из binary */
                        System.out.println("Проверка подписи");
                        // The signature is checked twice: first the raw bytes, then after a Base64
                        // round trip. Either failure throws and skips the callback, so the page
                        // only receives a signature that passed both checks.
                        checkSign(decodedSignData, sign);

                        /* из Base64 */
                        System.out.println("Проверка подписи в Base64");
                        checkSign(decodedSignData, Utils.base64Decode(encodedSign));

                        /* заканчиваем выполнение */
                        handlingSigningResult(encodedSign);
                        // Reached only after the result has been delivered; the applet component
                        // is then hidden.
                        setVisible(false);
                    }
                } catch (InterruptedException e) {
                    // An interrupt is only printed; no dialog is shown.
                    e.printStackTrace();
                } catch (Exception e) {
                    System.out.println("Ошибка подписания данных: " + e.getMessage());
                    e.printStackTrace();
                    // A dialog appears only when the exception carries a message; otherwise the
                    // failure is visible only on the console.
                    if (e.getMessage() != null) {
                        JOptionPane.showMessageDialog(CryptoApplet.this,
                                new String[]{e.getMessage()},
                                "Ошибка подписи", JOptionPane.ERROR_MESSAGE);
                    }
                }

                return null;
            }
        };

        // The dialog is owned by the applet's window and, being application-modal, blocks input to
        // the rest of the application while the worker runs.
        final Window win = SwingUtilities.getWindowAncestor(CryptoApplet.this);
        final JDialog waitDialog = new JDialog(win, "", Dialog.ModalityType.APPLICATION_MODAL);

        /* когда SwingWorker завершит свою работу, то надо закрыть диалог */
        signWorker.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Property change listeners are notified on the event thread. The state reaches
                // DONE whether doInBackground returned or threw, so the dialog is disposed in both
                // cases.
                if (evt.getPropertyName().equals("state") && evt.getNewValue() == SwingWorker.StateValue.DONE) {
                    waitDialog.dispose();
                }
            }
        });

        // The worker must be started before the dialog is shown, because setVisible(true) on a
        // modal dialog blocks this method until the dialog is disposed.
        signWorker.execute();

        JProgressBar progressBar = new JProgressBar();
        progressBar.setIndeterminate(true);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(progressBar, BorderLayout.CENTER);
        panel.add(new JLabel("Подписание данных. Ожидайте..."), BorderLayout.NORTH);
        // 260 by 30 pixels fits the label above the indeterminate bar. Having no decoration and
        // DO_NOTHING_ON_CLOSE means the worker's completion is the only thing that closes the
        // dialog.
        waitDialog.setPreferredSize(new Dimension(260, 30));
        waitDialog.setUndecorated(true);
        waitDialog.pack();
        waitDialog.setLocationRelativeTo(win);
        waitDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        waitDialog.add(panel);
        waitDialog.setVisible(true);
    }

    /**
     * Результат выполнения работы аплета. Вызываем JavaScript функцию с передачей ей подписанных данных
     *
     * @param sign - результат подписания данных
     */
    private void handlingSigningResult(String sign) {
        // Passes the Base64 signature to the page under the callback name 'sign'.
        AppletCallbacks.call(CryptoApplet.this, "sign", sign);
    }

    /**
     * Стартовый обработчик аплета. Вызываем JavaScript функцию.
     */
    private void handlingStartApplet() {
        // Notifies the page through the 'started' callback with an empty argument; start calls
        // this only after both provider checks pass.
        AppletCallbacks.call(CryptoApplet.this, "started", "");
    }

    /**
     * Получить подписчик. Создаем его и пробуем подписать данные
     *
     * @param keyStore  - хранилище
     * @param keyAliase - псевдоним сертификата
     * @return Signer - подписчик
     */
    private Signer getSigner(String keyStore, String keyAliase) throws Exception {
        System.out.println("making signer...");
        Signer signer = null;
        try {
            System.out.println("generating signer from factory [" + keyStore + ", " + keyAliase + "]...");
            // The first attempt uses a null password. Signing a fixed test string proves the key
            // is usable before the real data is touched.
            signer = SignFactory.makeSigner(
                    CryptoProvider.ZalteVioJCP,
                    keyStore,
                    keyAliase,
                    null);
            System.out.println("try make sign for simple string...");
            signer.makeSign("test");
        } catch (UnrecoverableKeyException e) {
            // Only UnrecoverableKeyException leads to the password prompt; the other listed
            // failures go to the outer catch.
            System.out.println("making sign for simple string error " + "[UnrecoverableKeyException] " + e.getMessage() + " Show password select dialog");

            JPanel panel = new JPanel();
            JLabel label = new JLabel("Введите пароль:");
            JPasswordField pass = new JPasswordField(10);
            panel.add(label);
            panel.add(pass);
            String[] options = new String[]{"OK", "Отмена"};
            int option = JOptionPane.showOptionDialog(CryptoApplet.this, panel, "Ввод пароля",
                    JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE,
                    null, options, options[0]);

            // Continues only if 'OK' (option index 0) was pressed and the password is non-empty.
            // Cancel, closing the dialog (result -1) or an empty password all return null.
            if (option == 0 && pass.getPassword().length > 0) {
                System.out.println("Make signer with user inputting password...");
                try {
                    signer = SignFactory.makeSigner(CryptoProvider.ZalteVioJCP,
                            keyStore,
                            keyAliase,
                            new String(pass.getPassword()));
                    System.out.println("Try to sign simple string...");
                    signer.makeSign("test");
                } catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException | CertificateException
                        | NoSuchProviderException | IOException | InvalidKeyException | SignatureException
                        | Asn1Exception e2) {
                    System.out.println("Sign simple string failed! Error " + e2.getMessage());
                    e2.printStackTrace();
                    // Exceptions thrown inside a catch block are not handled by a sibling catch of
                    // the same try. These therefore leave getSigner directly, with no dialog here,
                    // and the worker's generic catch reports them.
                    throw e2;
                }
            } else {
                System.out.println("User refused to sign");
                return null;
            }
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | NoSuchProviderException | IOException |
                InvalidKeyException | SignatureException |
                Asn1Exception | ProviderException e) {
            // Failures of the first attempt, including ProviderException, show a dialog here and
            // are rethrown. The worker's catch then shows a second dialog when the message is
            // non-null.
            System.out.println("Could not make and test signer. Error: " + e.getMessage());
            e.printStackTrace();
            JOptionPane.showMessageDialog(CryptoApplet.this,
                    new String[]{e.getMessage()},
                    "Ошибка", JOptionPane.ERROR_MESSAGE);
            throw e;
        }

        return signer;
    }

    /**
     * Получение данных для подписи
     *
     * @return String
     */
    public String getSignData() {
        return signData;
    }

    /**
     * Установка данных для подписи, полученных от JavaScript
     *
     * @param str - данные. Приходят в формате Base64
     */
    public void setSignData(String str) {
        // The stored value takes precedence over the SignData parameter in signData. A null
        // argument is stored and then fails at getBytes below.
        signData = str;
        // Dumps the raw Base64 text as received, but only when debugFolder is set.
        toFile("setSignDataParameter.txt", str.getBytes());
        System.out.println("Получены данные для подписания.");
    }
}
