package ppt;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 *
 * Класс позволяет записывать RTP сессию в файл
 */
public class Recorder implements RecordFullScreenInterface {
    DataOutputStream os;
    long startTime;

    /**
     * Конструктор создает файл для записи
     *
     * @param filename имя файла с расширением
     */
    public Recorder(String filename) {
        createFile(filename);
    }

    /**
     * Конструктор создает файл для записи
     */
    public Recorder() {
        createFile();
    }

    /**
     * Создание файла с автоматически сгенерированным названием
     */
    public void createFile() {
        // Получаем текущее время
        Calendar cal = new GregorianCalendar();
        // MONTH is zero-based, hence the +1. Fields are not zero-padded.
        String s = new StringBuffer("AS_RECORD_").
                append(cal.get(Calendar.MONTH) + 1).append("_").
                append(cal.get(Calendar.DAY_OF_MONTH)).append("_").
                append(cal.get(Calendar.YEAR)).append("_").
                append(cal.get(Calendar.HOUR_OF_DAY)).append("_").
                append(cal.get(Calendar.MINUTE)).append("_").
                append(cal.get(Calendar.SECOND)).append(".rtp").toString();

        createFile(s);
    }

    /**
     * Создание файла с указанным названием
     */
    public void createFile(String filename) {

        try {

            // If opening fails, os stays null and every later write returns -1.
            os = new DataOutputStream(new FileOutputStream(filename));

            // save RTPPlay header
            String magic = "#!rtpplay1.0 0.0.0.0/6000\n";

            os.writeBytes(magic);
            // After the text line, the binary header holds start seconds, start microseconds,
            // source address, port and padding. All are zero except the port, which matches the
            // 6000 in the text line.
            os.writeInt(0);
            os.writeInt(0);
            os.writeInt(0);
            os.writeShort(6000);
            os.writeShort(0);
            // Set after the header so that the no-timestamp writes store milliseconds since the
            // file was created.
            startTime = System.currentTimeMillis();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Записывает пакет в файл
     *
     * @param packet    массив байтов
     * @param offset    начальный индекс данных
     * @param length    количество байтов в массиве
     * @param timeStamp временная метка пакета
     * @param isRTP     признак того, что записываемый пакет - RTPpacket
     * @return количество записанных байтов или -1 в случае неудачи
     */
    public synchronized int write(byte[] packet, int offset, int length, int timeStamp, boolean isRTP) {

        try {
            // save the packet plus a RTPPlay packet header
            // this header is required by the RTPPlay/RTPTools
            length += 8;

            // The record length covers the 8-byte per-record header plus the payload, so a
            // 172-byte packet is stored as 180. Both length fields are 16 bits, so a payload over
            // 65527 bytes does not fit.
            os.writeShort(length);

            length -= 8;

            // The second field carries the payload length only for RTP packets. Writing 0 marks
            // the record as non-RTP, such as RTCP.
            if (isRTP) {
                os.writeShort(length);
            } else {
                os.writeShort(0);
            }
            os.writeInt(timeStamp);
            os.write(packet, offset, length);

            // Only payload bytes are counted here, not the 8 header bytes, so a 172-byte packet
            // returns 172. The stream's own counter stops at 2 GB, so it is not used.
            return length;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Записывает пакет в файл, заданный в конструкторе
     *
     * @param packet    массив байтов
     * @param timeStamp временная метка пакета
     * @return количество записанных байтов или -1 в случае неудачи
     */
    public int write(byte[] packet, int timeStamp) {
        return write(packet, 0, packet.length, timeStamp, true);
    }

    /**
     * Записывает пакет в файл, заданный в конструкторе
     *
     * @param packet массив байтов
     * @return количество записанных байтов или -1 в случае неудачи
     */
    public int write(byte[] packet) {
        return write(packet, 0, packet.length, (int) (System.currentTimeMillis() - startTime), true);
    }

    /**
     * Записывает пакет в файл, заданный в конструкторе
     *
     * @param packet    массив байтов
     * @param isRTP     признак того, что записываемый пакет - RTPpacket
     * @return количество записанных байтов или -1 в случае неудачи
     */
    public int write(byte[] packet, boolean isRTP) {
        return write(packet, 0, packet.length, (int) (System.currentTimeMillis() - startTime), isRTP);
    }

    /**
     * Закрывает файл
     */
    public void close() {
        try {
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {
        Recorder r = new Recorder();
        r.write(new byte[172], 0);
        r.close();
    }
}
