/*
 * Wraps one shared Apache Commons Net FTPClient to list templates on an FTP server, fetch their
 * files and push local files back. Host, port, user and password sit in static fields that
 * getInstance overwrites on every call, so each later connect uses the most recent values. Most
 * public methods run their own connectAndLogin, transfer on the shared client, then log out and
 * disconnect, so calls must not overlap. Listings come back as maps with key_name and key_path,
 * reordered by a numeric index after '@' when one is present.
 */
package app.net;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import utils.StoragePaths;

public class FtpManager {
    /**
     * Shared by all callers and created lazily by getClient. Most methods use this field directly,
     * so getClient or connectAndLogin must have run first.
     */
    private static FTPClient ftpClient;
    private static String user;
    private static String password;
    private static String host;
    private static int port;
    private static FtpManager instance;
    private Handler handler;

    /**
     * Rebuilds the list in slot order, taking the slot from the number after the first '@' in each
     * key_name. For example, a@2 and b@1 come back as b@1, then a@2. Every name needs '@' followed
     * by an integer, or split or parseInt throws. An index outside 1..size leaves that slot null.
     * The passed list is cleared and refilled, so the caller's own list object is returned.
     */
    private static List<Map<String, String>> sortByKeyIndex(List<Map<String, String>> list) {
        String[] names = new String[list.size()];
        String[] paths = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            String[] nameParts = list.get(i).get("key_name").split("@");
            int index = Integer.parseInt(nameParts[1]);
            // Matching index against 1..size acts as a range check before the entry is placed at
            // index-1.
            for (int j = 1; j <= list.size(); j++) {
                if (index == j) {
                    Log.i("Tester", "j-->" + j);
                    names[j - 1] = list.get(i).get("key_name");
                    paths[j - 1] = list.get(i).get("key_path");
                    break;
                }
            }
        }

        // Clearing is safe here because names and paths already hold every entry in its new order.
        list.clear();
        Log.i("Tester", "length-->" + names.length);
        for (int i = 0; i < names.length; i++) {
            Map<String, String> map = new HashMap<>();
            map.put("key_name", names[i]);
            map.put("key_path", paths[i]);
            list.add(map);
        }

        return list;
    }

    /**
     * Returns the single lazily created instance. The credentials are stored before the null
     * check, so a second call with other arguments redirects later connects while returning the
     * existing object. Only the first call connects, through the constructor.
     */
    public static FtpManager getInstance(String username, String pwd, String host, int port) {
        FtpManager.user = username;
        FtpManager.password = pwd;
        FtpManager.host = host;
        FtpManager.port = port;
        if (instance == null) {
            instance = new FtpManager();
        }
        return instance;
    }

    /**
     * Connects and logs in at once. An IOException is only printed, so the object exists even when
     * the server could not be reached.
     */
    public FtpManager() {
        try {
            connectAndLogin();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private FTPClient getClient() {
        if (ftpClient == null) {
            ftpClient = new FTPClient();
        }
        return ftpClient;
    }

    /**
     * Always opens a new control connection from the static host, port, user and password. Only
     * after a successful login does it switch the control channel to UTF-8 (if the server accepts
     * OPTS UTF8), enter passive mode and select binary type, which keeps file bytes unchanged in
     * transfer.
     */
    private void connectAndLogin() throws IOException {
        getClient().connect(InetAddress.getByName(host), port);
        if (!FTPReply.isPositiveCompletion(ftpClient.getReplyCode())) {//判断连接是否成功
            ftpClient.disconnect();
        }
        if (ftpClient.login(user, password)) {
            if (FTPReply.isPositiveCompletion(ftpClient.sendCommand("OPTS UTF8", "ON"))) { //开启服务器对UTF-8的支持，如果服务器支持就用UTF-8编码
                ftpClient.setControlEncoding("UTF-8");
            }
            ftpClient.enterLocalPassiveMode();
            ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
        }
    }

    /**
     * Makes sure the .png and .plist for a resource exist in StoragePaths.DEDICATED_DIR and
     * returns 1 or -1. resPath is expected to end in a six-character suffix such as .plist. That
     * suffix is cut and .png or .plist appended to form the remote paths, while local names use
     * the file name up to its first dot. For example, /tpl/a.plist gives remote /tpl/a.png and
     * local DEDICATED_DIR/a.png.
     */
    public int downloadResources(Context context, String resPath) throws IOException {
        int result = -1;
        File file = new File(resPath);
        boolean resultCode = false;
        Log.d("FtpSingleton", "pullFileInTemp: =" + resPath);
        boolean isExist = new File(StoragePaths.DEDICATED_DIR + File.separator + file.getName()).exists();
        boolean isPngExist = new File(StoragePaths.DEDICATED_DIR + File.separator + new File(resPath).getName().split("\\.")[0] + ".png").exists();
        // When both local files are present, nothing is fetched and no connection is made.
        if (isExist && isPngExist) {
            result = 1;
        } else {
            try {
                connectAndLogin();

                Log.i("Tester", resPath.substring(0, resPath.length() - 6) + ".png-" + new File(resPath).getName().split("\\.")[0] + ".png");
                if (!new File(StoragePaths.DEDICATED_DIR + File.separator + new File(resPath).getName().split("\\.")[0] + ".png").exists()) {
                    resultCode = downloadFile(resPath.substring(0, resPath.length() - 6) + ".png", StoragePaths.DEDICATED_DIR, StoragePaths.DEDICATED_DIR + File.separator + new File(resPath).getName().split("\\.")[0] + ".png");
                } else {
                    resultCode = false;
                }

                // resultCode keeps only the last attempt, so when the .plist is fetched its
                // outcome replaces that of the .png.
                if (!new File(StoragePaths.DEDICATED_DIR + File.separator + new File(resPath).getName().split("\\.")[0] + ".plist").exists()) {
                    resultCode = downloadFile(resPath.substring(0, resPath.length() - 6) + ".plist", StoragePaths.DEDICATED_DIR, StoragePaths.DEDICATED_DIR + File.separator + new File(resPath).getName().split("\\.")[0] + ".plist");
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs even after an exception, so the shared client is closed before the next
                // caller connects.
                ftpClient.logout();
                ftpClient.disconnect();
            }

            result = resultCode ? 1 : -1;
        }

        return result;
    }

    /**
     * Lists the server root and keeps names containing any of a fixed set of substrings for TSC,
     * or a single substring for ESC. Any other type yields an empty list.
     */
    public List<String> listFilesByType(String type) throws IOException {
        List<String> files = new ArrayList<>();
        connectAndLogin();
        FTPFile[] ftpFiles = ftpClient.listFiles("/");

        for (FTPFile file : ftpFiles) {
            if (type.equals("TSC")) {
                if (file.getName().contains("标签") || file.getName().contains("国家电网")
                        || file.getName().contains("固定资产") || file.getName().contains("合格证")
                        || file.getName().contains("珠宝专用")) {
                    files.add(file.getName());
                }
            } else if (type.equals("ESC")) {
                if (file.getName().contains("票据")) {
                    files.add(file.getName());
                }
            }
        }

        ftpClient.logout();
        ftpClient.disconnect();
        return files;
    }

    public List<Map<String, String>> listFileEntries(String pathName, String type, Context context) throws IOException {
        connectAndLogin();
        List<Map<String, String>> result = new ArrayList<>(20);
        Log.e("FtpSingleton", "pathName->" + pathName);
        FTPFile[] ftpFiles = ftpClient.listFiles(pathName);
        Log.e("长度：", ftpFiles.length + "");
        // The country code decides which name filters apply below, so the same server listing can
        // differ by device locale.
        String country = context.getResources().getConfiguration().locale.getCountry();
        for (FTPFile file : ftpFiles) {
            if (!file.getName().contains(".png")) {
                Map<String, String> map = new HashMap<>();
                String fileTitle = file.getName();
                if (fileTitle.endsWith(".plist")) {
                    map.put("key_name", fileTitle.substring(0, fileTitle.length() - 6));
                    map.put("key_path", file.getName());
                    result.add(map);
                } else {
                    if (country.equals("CN")) {
                        if (type.equals("TSC")) {
                            map.put("key_name", file.getName());
                            map.put("key_path", file.getName());
                            result.add(map);
                        } else if (type.equals("ESC")) {
                            if (file.getName().contains("票据")) {
                                map.put("key_name", file.getName());
                                map.put("key_path", file.getName());
                                result.add(map);
                            }
                        }
                    } else {
                        if (type.equals("TSC")) {
                            if (file.getName().contains("label")) {
                                map.put("key_name", file.getName());
                                map.put("key_path", file.getName());
                                result.add(map);
                            }
                        } else if (type.equals("ESC")) {
                            if (file.getName().contains("bills")) {
                                map.put("key_name", file.getName());
                                map.put("key_path", file.getName());
                                result.add(map);
                            }
                        }
                    }
                }
            }
        }
        ftpClient.logout();
        ftpClient.disconnect();

        // Only the first entry's key_path is tested for '@'. When it matches, every entry is
        // reordered by the index in its key_name.
        if (result.size() > 0) {
            if (result.get(0).get("key_path").contains("@")) {
                result = sortByKeyIndex(result);
                return result;
            }
        }

        return result;
    }

    /**
     * Receives message 999 from uploadFileToDir when a callback is requested, so it must be set
     * before such an upload.
     */
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Connects on its own instead of through connectAndLogin, then uploads into
     * StoragePaths.RELATIVE_BASE_DIR under the login directory, creating it first. makeDirectory
     * just returns false when the directory exists, and the upload goes on. The local file is
     * deleted only after storeFile reports success.
     */
    public void uploadFile(File file) {
        getClient();
        try {
            ftpClient.connect(host, port);
            boolean loginResult = ftpClient.login(user, password);
            int returnCode = ftpClient.getReplyCode();
            if (loginResult && FTPReply.isPositiveCompletion(returnCode)) {
                boolean result = ftpClient.makeDirectory(StoragePaths.RELATIVE_BASE_DIR);
                System.out.println("创建文件夹：" + result);

                result = ftpClient.changeWorkingDirectory(StoragePaths.RELATIVE_BASE_DIR);
                System.out.println("改变工作目录：" + result);

                // Passive mode and UTF-8 are set here because this path skips connectAndLogin,
                // which would otherwise set them.
                ftpClient.setBufferSize(1024);
                ftpClient.setControlEncoding("utf-8");
                ftpClient.enterLocalPassiveMode();
                // The listing and prints are diagnostic only; nothing below depends on them.
                FTPFile[] files = ftpClient.listFiles();
                System.out.println("files -> " + files.length);
                for (FTPFile fileItem : files) {
                    System.out.print("文件 -> " + fileItem.getName() + "\t");
                }
                System.out.println("文件是否存在：" + file.exists() + "\tpath -> " + file.getPath() + "\tsize -> " + file.length());

                FileInputStream fis = new FileInputStream(file);
                result = ftpClient.storeFile(file.getName(), fis);
                System.out.println("上传结果-> " + result);
                if (result) {
                    file.delete();
                }
                ftpClient.logout();
                ftpClient.disconnect();
            }
        } catch (IOException e) {
            Log.e("FtpSingleton", "ftp连接时异常", e);
        }
    }

    /**
     * Uploads src into basedir on the server, after deleting a same-named copy in a timeData
     * folder on external storage. Nothing happens when src is missing. Both type branches enter
     * the same directory. If that change fails, nothing is stored. With isCallback set, a
     * successful store posts what=999 to the handler from setHandler.
     */
    public void uploadFileToDir(String basedir, String src, String type, boolean isCallback) throws IOException {
        System.out.println(src);
        boolean result = false;
        connectAndLogin();
        File file = new File(src);
        if (file.exists()) {
            File report = new File(Environment.getExternalStorageDirectory() + File.separator + "examplevendor" + File.separator + "timeData" + File.separator + file.getName());
            if (report.exists()) {
                report.delete();
            }
            ftpClient.setBufferSize(1024);
            ftpClient.setControlEncoding("utf-8");
            ftpClient.enterLocalPassiveMode();

            FileInputStream fis = new FileInputStream(file);
            if (type.equals("TSC")) {
                result = ftpClient.changeWorkingDirectory(basedir + File.separator);
            } else {
                result = ftpClient.changeWorkingDirectory(basedir + File.separator);
            }

            if (result) {
                boolean stored = ftpClient.storeFile(file.getName(), fis);
                if (stored && isCallback) {
                    Message message = Message.obtain();
                    message.what = 999;
                    message.obj = "上传成功";
                    handler.sendMessage(message);
                }
                Log.i("Tester", result + "-" + isCallback + "-" + stored);
            }
            fis.close();
            ftpClient.logout();
            ftpClient.disconnect();
        }
    }

    /**
     * Copies one remote file to localFile over the already connected client, so callers must have
     * run connectAndLogin. The remote path must list exactly one entry. A missing local file is
     * written fresh, and true is returned once the server confirms. A smaller existing local file
     * is resumed from its length and appended to, returning false. A local file at least as large
     * returns false untouched.
     */
    public boolean downloadFile(String remoteFile, String local, String localFile) throws IOException {
        boolean result = false;
        FTPFile[] remoteFiles = ftpClient.listFiles(remoteFile);
        if (remoteFiles.length != 1) {
            System.out.println("远程文件不存在");
            return result;
        }
        File path = new File(local);
        if (!path.exists()) {
            path.mkdirs();
        }
        long remoteSize = remoteFiles[0].getSize();
        File f = new File(localFile);
        //判断本地文件是否存在
        if (!f.exists()) {
            if (!f.exists()) {
                f.createNewFile();
            }
            OutputStream out = new FileOutputStream(f);
            InputStream is = ftpClient.retrieveFileStream(remoteFile);

            byte[] bytes = new byte[1024];
            // step is one percent of the remote size, at least 1 byte, so process counts whole
            // percents. For a 5000-byte file, step is 50, and after 2500 bytes process is 50,
            // printed because it is a multiple of ten.
            long step = Math.max(1, remoteSize / 100);
            long process = 0;
            long currentSize = 0;
            int c;
            while ((c = is.read(bytes)) != -1) {
                out.write(bytes, 0, c);
                currentSize += c;
                long nowProcess = currentSize / step;
                if (nowProcess > process) {
                    process = nowProcess;
                    if (process % 10 == 0)
                        System.out.println("下载进度：" + process);
                }
            }
            is.close();
            out.close();
            // completePendingCommand reads the server's final reply after the stream closes; the
            // client cannot issue another command before it.
            boolean completed = ftpClient.completePendingCommand();
            if (completed) {
                System.out.println("下载成功");
                return true;
            } else {
                System.out.println("下载失败");
            }
        } else {
            //本地文件大小
            long localSize = f.length();
            //判断本地文件大小是否大于远程文件大小
            if (localSize >= remoteSize) {
                System.out.println("本地文件大于远程文件，下载中止");
                return false;
            }
            //进行断点续传
            FileOutputStream out = new FileOutputStream(f, true);
            // The server starts sending at this offset, so only the missing tail is appended to
            // the local file.
            ftpClient.setRestartOffset(localSize);
            InputStream is = ftpClient.retrieveFileStream(remoteFile);
            byte[] bytes = new byte[1024];
            long step = Math.max(1, remoteSize / 100);
            // Progress starts at the percent already on disk, so resumed bytes are not counted
            // twice.
            long process = localSize / step;
            int c;
            while ((c = is.read(bytes)) != -1) {
                out.write(bytes, 0, c);
                localSize += c;
                long nowProcess = localSize / step;
                if (nowProcess > process) {
                    process = nowProcess;
                    if (process % 10 == 0)
                        System.out.println("下载进度：" + process);
                }
            }
            is.close();
            out.close();
            boolean completed = ftpClient.completePendingCommand();
            if (completed) {
                System.out.println("下载成功");
            } else {
                System.out.println("下载失败");
            }
        }
        return false;
    }

    /**
     * Counts entries in path on the server, returning 0 when the directory cannot be entered.
     */
    public int countFilesInDir(String path) throws IOException {
        int number = 0;
        connectAndLogin();
        boolean result = ftpClient.changeWorkingDirectory(path + File.separator);
        if (result) {
            number = ftpClient.listFiles().length;
            System.out.println(number);
        }
        ftpClient.logout();
        ftpClient.disconnect();
        return number;
    }

    /**
     * Saves remoteFile into a Template folder under the app's private files directory, keeping its
     * file name, and returns retrieveFile's result. An IOException is printed and yields false,
     * while the finally block still logs out and disconnects.
     */
    public boolean download(Context context, String remoteFile) throws IOException {
        FileOutputStream fos = null;
        boolean result = false;
        try {
            connectAndLogin();
            File path = new File(remoteFile);
            new File(context.getFilesDir(), "Template").mkdirs();
            fos = new FileOutputStream(new File(context.getFilesDir() + File.separator + "Template", path.getName()));
            result = getClient().retrieveFile(path.getPath(), fos);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            ftpClient.logout();
            ftpClient.disconnect();
        }
        return result;
    }

}
