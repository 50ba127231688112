/*
 * Classifies notification text with fixed keyword rules: for a WhatsApp package the text is
 * searched for any entry of deletedWords. MensajeService reads the result code and archives a
 * changed message only when the code is 5 or higher.
 */
package newap.msg.com.apdlet;

import android.app.Activity;

public class MachineLearning extends Activity {

    /**
     * Entries are matched as case-sensitive substrings, so a word anywhere in the text counts.
     * Repeated entries only cost extra checks.
     */
    final static String[] deletedWords = {
            "deleted", "حذف", "uitgevee", "silindi", "изтрито",
            "মুছে",
            "esborrat",
            "eliminat",
            "odstraněna",
            "slettet",
            "gelöscht",
            "διαγράφηκε",
            "eliminado",
            "kustutatud",
            "حذف",
            "poistettiin",
            "supprimé",
            "કરાયો",
            "נמחקה",
            "मिटाया",
            "izbrisana",
            "törlésre",
            "dihapus",
            "eliminato",
            "\u200fנמחקה",
            "削除さ",
            "жойылды",
            "ಅಳಿಸಲ್ಪಟ್ಟಿದೆ",
            "삭제되었습니다",
            "ištrinta",
            "izdzēsta",
            "избришана",
            "ഇല്ലാതാക്കിയതാണ്",
            "हटविण्यात",
            "dipadam",
            "slettet",
            "verwijderd",
            "ਹਟਾਇਆ",
            "usunięta",
            "apagada",
            "\u0219ters",
            "удалено",
            "odstránená",
            "izbrisano",
            "избрисана",
            "raderades",
            "ulifutwa",
            "umefutwa",
            "திரும்பப்பெறப்பட்டது",
            "அழிக்கப்பட்டது",
            "ลบ",
            "binura",
            "silindi",
            "видалено",
            "حذف", "o‘chirildi", "xoá", "删除", "刪除"
    };

    /**
     * Example: for app "com.whatsapp", the text "This message was deleted" contains "deleted" and
     * gives 9, while "hello" from the same app gives 2. Any text from a package name lacking
     * either "whats" or "app" gives 5. The package test is case-sensitive.
     */
    final static int classifyMessage(String app, String message){
        //====WhatsApp text announcing a deleted message gives 9, other WhatsApp text 2
        if (app.contains("whats") && app.contains("app")){
            for (int i_=0;i_<deletedWords.length;i_++){
                if (message.contains(deletedWords[i_])){
                    return 9;
                }
            }
            return 2;
        }
        //===undetermined content
        return 5;
    }
}
